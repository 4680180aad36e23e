package com.pelnovia.apps.md.controller.olb;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.zaltaria.util.StringUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Abstract helper class that makes it easier to use an SSL socket for 
 * outgoing connections to an https server
 *
 */
public abstract class HttpsHelper {

  protected Main main = null;

  /** Initialize this instance, if desired */
  public final void init(Main main) throws Exception {
    // main is set before initHelper runs, so the hook can already use it.
    this.main = main;
    initHelper();
  }

  // by default there is nothing to set up
  public void initHelper() throws Exception {
  }

  /** Get the socket for this connection */
  public abstract Socket getSSLSocket(String host, int port) throws Exception;

  /** Get a socket for this connection over an already connected socket (e.g. a proxy tunnel) */
  public abstract Socket getSSLSocket(String host, int port, Socket tunnel) throws Exception;

  /**
   * Get the client connection, going through the configured proxy if one is set
   */
  public final Socket getProxyConnection(String host, int port) throws Exception {
    if (this.main != null) {
      UserPreferences prefs = main.getPreferences();
      // Proxy settings are read only when init() has supplied a Main; without it, or with
      // net.use_proxy off, the connection goes straight to host:port.
      if (prefs.getBoolSetting("net.use_proxy", false)) {
        String proxyHost = prefs.getSetting("net.proxy_host", "127.0.0.1");
        int proxyPort = prefs.getIntSetting("net.proxy_port", 80);
        String proxyUser = null;
        String proxyPass = null;

        boolean authProxy = prefs.getBoolSetting("net.auth_proxy", false);
        if (authProxy) {
          proxyUser = prefs.getSetting("net.proxy_user", "");
          proxyPass = prefs.getSetting("net.proxy_pass", "");
        }

        return getProxyConnection(host, port, proxyHost, proxyPort, proxyUser, proxyPass);
      }
    }
    Socket s = new Socket(host, port);
    s.setSoTimeout(2 * 60 * 1000);
    return s;
  }

  /**
   * Get the client connection via an SSL proxy
   * @param proxyUser may be null
   * @param proxyPass may be null
   */
  public final Socket getProxyConnection(String host, int port, String proxyHost, int proxyPort, String proxyUser, String proxyPass) throws Exception {
    // The tunnel is a plain TCP socket, and the caller layers TLS over it. Reads time out after
    // five minutes, against two minutes for a direct socket.
    Socket socket = new Socket(proxyHost, proxyPort);
    socket.setSoTimeout(5 * 60 * 1000);
    OutputStream out = socket.getOutputStream();

    StringBuffer msg = new StringBuffer("CONNECT ").append(host).append(':').
                       append(port).append(" HTTP/1.0\r\n");

    // Credentials are sent only when both are non-null. The other overload passes non-null values,
    // defaulting to "", only when net.auth_proxy is set. For example, user "a" and pass "b" are
    // sent as the base64 of "a:b".
    if ((proxyUser != null) && (proxyPass != null)) {
      msg.append("Proxy-Authorization: ").append(StringUtils.base64Encode(proxyUser + ":" + proxyPass)).append("\r\n");
    }
    msg.append("\r\n");
    out.write(msg.toString().getBytes("UTF8"));
    out.flush();

    // read the response
    DataInputStream din = new DataInputStream(socket.getInputStream());

    String statusLine = din.readLine();
    @SuppressWarnings("unused")
    String httpVersion = StringUtils.fieldIndex(statusLine, ' ', 0).trim();
    // The status line looks like "HTTP/1.0 200 ..."; the second space-separated field is the code.
    // A non-numeric field throws NumberFormatException.
    int responseCode = Integer.parseInt(StringUtils.fieldIndex(statusLine, ' ', 1).trim());

    if (responseCode != 200) {
      throw new IOException("Got error response from proxy: " + statusLine);
    }

    // read rest of response
    while (true) {
      String line = din.readLine();
      // Headers end at the first blank line, or at end of stream. They must be consumed here so
      // that the caller's TLS handshake starts on the tunnelled bytes.
      if (line == null || line.trim().length() <= 0) {
        break;
      } else {
        System.err.println("additional proxy response header: " + line);
      }
    }
    
    return socket;
  }
  
}
