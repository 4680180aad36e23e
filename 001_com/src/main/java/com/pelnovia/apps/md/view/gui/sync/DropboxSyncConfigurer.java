package com.pelnovia.apps.md.view.gui.sync;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.v2.DbxClientV2;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.sync.AbstractSyncFolder;
import com.pelnovia.apps.md.controller.sync.DropboxAPISyncFolder;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

/**
 * Syncs through the Dropbox API (the served Dropbox SDK). Connecting runs the OAuth code flow: the
 * user authorizes in the browser and pastes the code shown there; the access token is kept in the
 * book's local storage. The Dropbox host is the setting "pelnovia.dropbox.host" (a system
 * property, host[:port] of a server that answers the Dropbox API, e.g. the stand-in on this
 * machine); without it the SDK's own hosts are used.
 */
public class DropboxSyncConfigurer extends SyncFolderConfigurer {
    public static final String SYNC_TYPE = "dropbox_api";
    private static final String TOKEN_KEY = "netsync.dropbox.access_token";

    /** the app key and secret of this program at Dropbox (set by the SyncManager) */
    public static String APP_KEY = null;
    public static String APP_SECRET = null;

    private String accessToken = null;

    public DropboxSyncConfigurer(PelnoviaGUI mdGUI, AccountBookWrapper data) {
        super(mdGUI, data);
        toStringText = mdGUI.strings().dropbox;
        connectionLabel = mdGUI.strings().dropbox_connect;
        loadConnectionSpecificSettings();
    }

    static DbxHost getHost() {
        String host = System.getProperty("pelnovia.dropbox.host");
        if (host == null || host.trim().isEmpty()) return DbxHost.DEFAULT;
        host = host.trim();
        return new DbxHost(host, host, host, host);
    }

    private static DbxRequestConfig getRequestConfig() {
        return DbxRequestConfig.newBuilder("Pelnovia").build();
    }

    @Override
    protected void loadConnectionSpecificSettings() {
        accessToken = data.getBook().getLocalStorage().getString(TOKEN_KEY, null);
        setConnectionState(isConnected() ? ConnectionState.CONNECTED : ConnectionState.NOT_CONNECTED);
    }

    @Override
    protected void saveConnectionSpecificSettings() {
        if (accessToken == null) {
            data.getBook().getLocalStorage().remove(TOKEN_KEY);
        } else {
            data.getBook().getLocalStorage().put(TOKEN_KEY, accessToken);
        }
    }

    @Override
    public String getSyncMethodID() {
        return SYNC_TYPE;
    }

    @Override
    public String getSyncMethodInstructions() {
        return mdGUI.strings().dropboxapi_sync_instructions;
    }

    @Override
    public AbstractSyncFolder getSyncFolder() throws Exception {
        if (accessToken == null) throw new Exception("Dropbox is not connected");
        return new DropboxAPISyncFolder(new DbxClientV2(getRequestConfig(), accessToken, getHost()), getSubpath());
    }

    @Override
    public boolean isConnected() {
        return accessToken != null && !accessToken.isEmpty();
    }

    @Override
    public void getConnected() throws Exception {
        if (isConnected()) return;
        setConnectionState(ConnectionState.AUTHENTICATING);
        try {
            DbxWebAuth webAuth = new DbxWebAuth(getRequestConfig(), new DbxAppInfo(APP_KEY, APP_SECRET, getHost()));
            String authorizeURL = webAuth.authorize(DbxWebAuth.newRequestBuilder().withNoRedirect().build());
            mdGUI.showInternetURL(authorizeURL);
            String code = mdGUI.askForInput(mdGUI.strings().dropbox_authorize, mdGUI.strings().dropbox_auth_msg, null, false);
            if (code == null || code.trim().isEmpty()) {
                setConnectionState(ConnectionState.NOT_CONNECTED);
                return;
            }
            setConnectionState(ConnectionState.CONNECTING);
            DbxAuthFinish finish = webAuth.finishFromCode(code.trim());
            accessToken = finish.getAccessToken();
            saveConnectionSettings();
            setConnectionState(ConnectionState.CONNECTED);
        } catch (Exception e) {
            setConnectionState(ConnectionState.NOT_CONNECTED);
            throw e;
        }
    }

    @Override
    public boolean canConnect() {
        return !isConnected();
    }

    @Override
    public boolean canDisconnect() {
        return isConnected();
    }

    @Override
    public void disconnect() {
        accessToken = null;
        saveConnectionSettings();
        setConnectionState(ConnectionState.NOT_CONNECTED);
    }
}
