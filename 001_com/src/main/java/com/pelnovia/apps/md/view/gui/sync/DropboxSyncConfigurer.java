package com.pelnovia.apps.md.view.gui.sync;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.sync.AbstractSyncFolder;
import com.pelnovia.apps.md.controller.sync.DropboxAPISyncFolder;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Syncs through the Dropbox API (the served Dropbox SDK). Connecting runs the OAuth code flow: the
 * user authorizes in the browser and pastes the code shown there; the access token is kept in the
 * book's local storage. The Dropbox host is the setting "pelnovia.dropbox.host" (a system
 * property, host[:port] of a server that answers the Dropbox API, e.g. the stand-in on this
 * machine); without it the SDK's own hosts are used. The SDK's hosts carry no port, so a port in
 * the setting is put into each request's URL.
 */
public class DropboxSyncConfigurer extends SyncFolderConfigurer {
    public static final String SYNC_TYPE = "dropbox_api";
    private static final String TOKEN_KEY = "netsync.dropbox.access_token";

    /** the app key and secret of this program at Dropbox (set by the SyncManager) */
    public static String APP_KEY = null;
    public static String APP_SECRET = null;

    /**
     * Null means not connected; an empty token also counts as not connected in isConnected().
     */
    private String accessToken = null;

    public DropboxSyncConfigurer(PelnoviaGUI mdGUI, AccountBookWrapper data) {
        super(mdGUI, data);
        toStringText = mdGUI.strings().dropbox;
        connectionLabel = mdGUI.strings().dropbox_connect;
        // Called here, after super() and the field initializers, so the "= null" initializer
        // cannot overwrite the token that was read.
        loadConnectionSpecificSettings();
    }

    /**
     * A blank or whitespace-only setting counts as unset, so the SDK's default hosts are used.
     */
    private static String hostSetting() {
        String host = System.getProperty("pelnovia.dropbox.host");
        return (host == null || host.trim().isEmpty()) ? null : host.trim();
    }

    /**
     * Example: the setting "localhost:8443" gives "localhost" for all four SDK host roles (api,
     * content, web, notify); withPort adds the port back to each URL.
     */
    static DbxHost getHost() {
        String host = hostSetting();
        if (host == null) return DbxHost.DEFAULT;
        int colon = host.lastIndexOf(':');
        // A colon at index 0 is not taken as a port separator, the same rule withPort applies.
        if (colon > 0) host = host.substring(0, colon);
        return new DbxHost(host, host, host, host);
    }

    /** The URL with the setting's port added to its host (unchanged without a port in the setting). */
    static String withPort(String url) {
        String host = hostSetting();
        if (host == null || host.lastIndexOf(':') <= 0) return url;
        String prefix = "https://" + host.substring(0, host.lastIndexOf(':')) + "/";
        // URLs for any other host pass through unchanged; the "- 1" keeps the slash after the
        // port.
        return url.startsWith(prefix) ? "https://" + host + url.substring(prefix.length() - 1) : url;
    }

    private static DbxRequestConfig getRequestConfig() {
        DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder("Pelnovia");
        // The custom requestor is installed only with a host setting; otherwise the SDK's standard
        // requestor is used.
        if (hostSetting() != null) {
            config.withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                @Override
                protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                    // Every SDK request passes through here, so each one reaches the configured
                    // port.
                    return super.prepRequest(withPort(url), headers, streaming);
                }
            });
        }
        return config.build();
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
            // The authorize URL is opened in the browser, not through the requestor, so the port
            // has to be added here as well.
            String authorizeURL = withPort(webAuth.authorize(DbxWebAuth.newRequestBuilder().withNoRedirect().build()));
            mdGUI.showInternetURL(authorizeURL);
            String code = mdGUI.askForInput(mdGUI.strings().dropbox_authorize, mdGUI.strings().dropbox_auth_msg, null, false);
            // An empty or cancelled input ends the attempt quietly, with no exception and no token
            // stored.
            if (code == null || code.trim().isEmpty()) {
                setConnectionState(ConnectionState.NOT_CONNECTED);
                return;
            }
            setConnectionState(ConnectionState.CONNECTING);
            DbxAuthFinish finish = webAuth.finishFromCode(code.trim());
            accessToken = finish.getAccessToken();
            // The token is stored before the state becomes CONNECTED.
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
        // With the token null, saving removes the key from local storage.
        saveConnectionSettings();
        setConnectionState(ConnectionState.NOT_CONNECTED);
    }
}
