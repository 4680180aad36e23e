/*
 * Represents the iCloud sync method, whose state comes entirely from the shared ICloudContainer
 * instance rather than from stored settings, so the load and save hooks do nothing. The
 * constructor and getConnected map the container's availability to CONNECTED or NOT_CONNECTED, and
 * getSyncFolder wraps the container with the current subpath. The user can neither connect nor
 * disconnect through this method's interface.
 */
package com.pelnovia.apps.md.view.gui.sync;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.sync.AbstractSyncFolder;
import com.pelnovia.apps.md.controller.sync.ICloudContainer;
import com.pelnovia.apps.md.controller.sync.ICloudSyncFolder;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import javax.swing.Icon;

public class ICloudSyncConfigurer extends SyncFolderConfigurer {

    public static final String SYNC_TYPE = "icloud_fs";

    /**
     * Null when no container instance exists; every check then reports not connected and
     * getSyncFolder throws.
     */
    private final ICloudContainer icloud;

    public ICloudSyncConfigurer(PelnoviaGUI mdGUI, AccountBookWrapper data) {
        super(mdGUI, data);
        toStringText = mdGUI.strings().sync_method_iclouddrive;
        connectionLabel = mdGUI.strings().icloud;
        icloud = ICloudContainer.getInstance();
        updateICloudState();
    }

    public static boolean isAvailable()
    {
        ICloudContainer container = ICloudContainer.getInstance();
        // May block until the container knows whether it is available; returns false when there is
        // no container.
        return container != null && container.blockUntilAvailabilityIsKnown();
    }

    private void updateICloudState()
    {
        if ( icloud == null ) {
            // setConnectionState notifies listeners only when the state actually changes.
            setConnectionState(ConnectionState.NOT_CONNECTED);
        } else if ( icloud.isContainerAvailable()) {
            setConnectionState(ConnectionState.CONNECTED);
        } else {
            setConnectionState(ConnectionState.NOT_CONNECTED);
        }
    }

    @Override
    protected void loadConnectionSpecificSettings() {}

    @Override
    protected void saveConnectionSpecificSettings() {}

    @Override
    public boolean canConnect() {
        return false;
    }

    @Override
    public Icon getSyncMethodIcon() {
        return super.getSyncMethodIcon();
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
    public AbstractSyncFolder getSyncFolder() throws Exception {
        if ( icloud == null )
        {
            throw new Exception("iCloud is not available");
        }
        return new ICloudSyncFolder(icloud, getSubpath());
    }

    @Override
    public boolean isConnected()
    {
        return icloud != null && icloud.isContainerAvailable();
    }

    @Override
    public void getConnected() throws Exception {
        if ( isConnected() ) {
            return;
        }
        // Asks the folder to create its parents, then re-reads availability so that listeners
        // learn of any change.
        getSyncFolder().createParents();
        updateICloudState();
    }

    @Override
    public boolean canDisconnect() {
        return false;
    }

}
