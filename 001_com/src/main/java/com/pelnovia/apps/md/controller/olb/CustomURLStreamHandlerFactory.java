/*
 * Provides its own HTTP and HTTPS handling for java.net URLs: it writes raw HTTP/1.1 requests over
 * plain, TLS or proxy-tunnelled sockets and parses the responses itself. A factory instance holds
 * a cookie list that every connection it creates reads and updates; Set-Cookie response headers
 * add to it, and matching cookies go back as one Cookie header on later requests. Request headers
 * are ordered by a per-host comparator from a static map, falling back to the "*" entry. A
 * connection buffers its headers and body until connect() writes the request; the first call that
 * needs the response then reads the status and headers, stacks decoding streams and follows
 * redirects. When no proxy is passed in, proxy settings come from the preferences of the Main
 * instance.
 */
package com.pelnovia.apps.md.controller.olb;

import com.zaltaria.util.AppDebug;
import com.zaltaria.util.AppLogger;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Each constructor sets only one of main and httpsHelper, so an instance either reads proxy
 * settings from preferences or builds TLS sockets through the helper, never both.
 */
public class CustomURLStreamHandlerFactory implements URLStreamHandlerFactory {
  public static final String DEBUG_LOGGER_ID = "http_handling";
  public static final AppLogger LOG = AppDebug.logger("http_handling").friendlyName("HTTP Headers");
  public static final String DEBUG_LOGGER_STREAM_ID = "http_streams";
  public static final AppLogger STREAM_LOG = AppDebug.logger("http_streams").setEnabled(false, false).friendlyName("HTTP Message Contents");

  public static final int MAX_REDIRECTS = 10;
  private static final String HTTP_PROTO_VERSION = "1.1";
  /**
   * Used only in the CONNECT request sent to a proxy; setDefaultAgent replaces it for every
   * instance at once.
   */
  private static String DEFAULT_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_4) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1 Safari/605.1.15";
  private static String DEFAULT_CONTENT_TYPE = "text/plain";
  
  private Main main = null;
  private HttpsHelper httpsHelper = null;
  /**
   * Shared by all connections made through this factory instance, across requests and redirects.
   */
  private List<MDCookie> cookies = new ArrayList<>();
  /**
   * Keyed by lower-case host name, because lookups lower-case the URL host; the "*" entry applies
   * to any host without its own entry.
   */
  private static Map<String, HeaderComparator> headerSortingByHost = new HashMap<>();
  /**
   * Listed header names get priorities starting at 2, so unlisted headers sort after them as long
   * as a list has fewer than 198 names.
   */
  private static final Integer defaultHeaderSortPriority = Integer.valueOf(200);

  static {
    // Both loggers start disabled and stay off when all loggers are switched on together.
    STREAM_LOG.setEnabled(false, false).setIncludeInEnableAll(false);
    LOG.setEnabled(false, false).setIncludeInEnableAll(false);

    // define default header order
    CustomURLStreamHandlerFactory.headerSortingByHost.put("*", new HeaderComparator(List.of(
            "host", "content-type", "accept-language", "accept-encoding", "cookie", "date", "accept", "user-agent",
            "content-length", "cache-control", "connection"
    )));
  }

  public CustomURLStreamHandlerFactory(final Main main) {
    this.main = main;
  }

  public CustomURLStreamHandlerFactory(final HttpsHelper h) {
    this.httpsHelper = h;
  }

  /**
   * A blank host name is ignored, and a null or empty list removes that host's entry. Passing "*"
   * replaces or removes the default ordering; once it is removed, hosts without an entry get no
   * sorting.
   */
  public static void registerHeaderOrder(final String hostname, final List<String> headerOrder) {
    if (hostname == null || hostname.trim().length() <= 0) {
      return;
    }
    // if headerOrder is empty or null, remove the entry for this hostname
    if (headerOrder == null || headerOrder.size() <= 0) {
      CustomURLStreamHandlerFactory.headerSortingByHost.remove(hostname.toLowerCase());
      return;
    }
    // else add header ordering for this hostname
    CustomURLStreamHandlerFactory.headerSortingByHost.put(hostname.toLowerCase(), new HeaderComparator(headerOrder));
  }

  private void setDefaultHeaders(final URL url, final HttpURLConnection conn) {
    String hostStr = url.getHost();
    final int port = url.getPort();
    final boolean usesDefaultPort = port <= 0;
    hostStr = (usesDefaultPort ? hostStr : (hostStr + ":" + port));
    conn.setRequestProperty("Host", hostStr);
    conn.setRequestProperty("Connection", "close");
  }

  public static void setDefaultAgent(final String agentInfo) {
    DEFAULT_AGENT = agentInfo;
  }

  /**
   * All stored cookies that canSendTo the URL are joined with "; " into one Cookie header added to
   * the given list; no header is added when none match.
   */
  private void writeCookieHeaders(final URL url, final List<Header> headers) throws IOException {
    final StringBuilder cookieStr = new StringBuilder();
    for (final MDCookie cookie : this.cookies) {
      if (cookie.canSendTo(url)) {
        if (cookieStr.length() > 0) {
          cookieStr.append("; ");
        }
        cookieStr.append(cookie.toClientHeaderValue());
      }
    }
    if (cookieStr.length() > 0) {
      headers.add(new Header("Cookie", cookieStr.toString()));
    }
  }

  /**
   * Each Set-Cookie value is parsed on its own. A null result is skipped, and a failure is logged,
   * so one bad cookie does not stop the rest. Stored cookies the new one overrides are dropped
   * before it is appended.
   */
  private void getCookieHeaders(final URL url, final Headers headers) {
    for (final Header hdr : headers) {
      if (hdr.name.equalsIgnoreCase("Set-Cookie")) {
        try {
          final MDCookie cookie = MDCookie.loadFromResponse(url, hdr.value);
          if (cookie == null) {
            continue;
          }
          for (int i = 0; i < this.cookies.size(); ++i) {
            final MDCookie oldCookie = this.cookies.get(i);
            if (cookie.overrides(oldCookie)) {
              this.cookies.remove(oldCookie);
            }
          }
          this.cookies.add(cookie);
        }
        catch (Exception e) {
          AppDebug.ALL.log("Error setting cookie: " + e);
        }
      }
    }
  }

  public URLConnection openConnection(final URL url) throws IOException {
    return this.openConnection(url, (Proxy) null);
  }

  /**
   * Plain http ignores the proxy argument, so its connections take proxy settings from
   * preferences. A null proxy for https does the same, and any other protocol falls back to the
   * URL's own handler.
   */
  public URLConnection openConnection(final URL url, final Proxy proxy) throws IOException {
    final String protocol = url.getProtocol().toLowerCase();
    if (protocol.equals("http")) {
      return new HttpURLConnectionHandler().openConnection(url);
    }
    if (protocol.equals("https")) {
      return new HttpsURLConnectionHandler().openConnection(url, proxy);
    }
    return url.openConnection();
  }

  @Override
  public URLStreamHandler createURLStreamHandler(final String protocol) {
    if (protocol.toUpperCase().equals("HTTP")) {
      return new HttpURLConnectionHandler();
    }
    if (protocol.toUpperCase().equals("HTTPS")) {
      return new HttpsURLConnectionHandler();
    }
    return null;
  }

  /**
   * Priority comes from position in the list: for the default list, host gets 2, content-type 3,
   * and so on up to connection at 12, while a header such as X-Foo gets 200. Response names are
   * lower-cased before lookup, so list entries must be lower-case to match. List.sort is stable,
   * so headers with equal priority keep their insertion order.
   */
  private static class HeaderComparator implements Comparator<Header> {
    private final Map<String, Integer> headerSortPriorities = new HashMap<>();

    HeaderComparator(final List<String> headerOrder) {
      int priority = 2;
      for (final String headerName : headerOrder) {
        // A name listed twice keeps its later, higher priority.
        this.headerSortPriorities.put(headerName, Integer.valueOf(priority++));
      }
    }

    @Override
    public int compare(final Header header1, final Header header2) {
      final String name1 = header1.name.toLowerCase();
      final String name2 = header2.name.toLowerCase();

      final Integer sortValue1 = this.headerSortPriorities.getOrDefault(name1, defaultHeaderSortPriority);
      final Integer sortValue2 = this.headerSortPriorities.getOrDefault(name2, defaultHeaderSortPriority);

      return sortValue1 - sortValue2;
    }
  }

  private class HttpsURLConnectionHandler extends URLStreamHandler {
    @Override
    public URLConnection openConnection(final URL url) {
      return new HttpsURLConnectionImpl(url);
    }

    @Override
    protected URLConnection openConnection(final URL url, final Proxy p) throws IOException {
      return new HttpsURLConnectionImpl(url, p);
    }
  }

  private class HttpURLConnectionHandler extends URLStreamHandler {
    @Override
    public URLConnection openConnection(final URL url) {
      return new HttpURLConnectionImpl(url);
    }
  }

  /**
   * The in and out fields start as socket streams and are replaced by wrapping layers. bos buffers
   * the request body until connect(), requestHeaders holds what will be sent, and headers holds
   * the parsed response.
   */
  private class HttpURLConnectionImpl extends HttpURLConnection {
    protected Socket socket;
    protected InputStream in;
    protected OutputStream out;
    protected ByteArrayOutputStream bos = null;
    /**
     * Counts redirects followed by this connection object; it is never reset.
     */
    protected int redirections = 0;
    protected Headers headers;
    protected Headers requestHeaders;
    private boolean begunResponse = false;
    protected Proxy proxy;
    /**
     * Base64 of "user:password" from preferences, sent only in the proxy CONNECT request.
     */
    protected String proxyAuthHeader = null;

    @Override
    public boolean usingProxy() {
      return this.proxy != null && this.proxy.type() != Proxy.NO_PROXY.type();
    }

    public HttpURLConnectionImpl(final URL url) {
      this(url, (Proxy) null);
    }

    protected int getDefaultPort() {
      return 80;
    }

    /**
     * The preferences proxy is considered only when no proxy was passed and main is set. For
     * example, net.use_proxy true with net.proxy_host "p" and no port gives an HTTP proxy at p:80.
     * The auth header is built whenever net.auth_proxy is set and both user and password are
     * non-empty. setDefaultHeaders must run after requestHeaders is created, because it goes
     * through setRequestProperty.
     */
    HttpURLConnectionImpl(final URL url, Proxy proxy) {
      super(url);
      if (proxy == null && CustomURLStreamHandlerFactory.this.main != null) {
        final UserPreferences prefs = CustomURLStreamHandlerFactory.this.main.getPreferences();
        final boolean useProxyFromPrefs = prefs.getBoolSetting("net.use_proxy", false);
        String proxyHost = (useProxyFromPrefs ? prefs.getSetting("net.proxy_host", null) : null);
        int proxyPort = (useProxyFromPrefs ? prefs.getIntSetting("net.proxy_port", 80) : 80);
        if (prefs.getBoolSetting("net.auth_proxy", false)) {
          final String proxyUser = prefs.getSetting("net.proxy_user", null);
          final String proxyPass = prefs.getSetting("net.proxy_pass", null);
          if (!StringUtils.isEmpty(proxyUser) && !StringUtils.isEmpty(proxyPass)) {
            this.proxyAuthHeader = StringUtils.base64Encode(proxyUser + ":" + proxyPass);
          }
        }
        if (!StringUtils.isEmpty(proxyHost)) {
          proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyHost, proxyPort));
        }
      }
      this.proxy = proxy;
      this.headers = new Headers();
      this.requestHeaders = new Headers();
      CustomURLStreamHandlerFactory.this.setDefaultHeaders(url, this);
    }

    @Override
    public void setRequestProperty(final String property, final String val) {
      // Request headers live only in requestHeaders, which connect() writes out; the superclass
      // request properties are not used.
      this.requestHeaders.put(property, val);
    }

    @Override
    public synchronized void connect() throws IOException {
      if (this.connected) {
        return;
      }
      this.connected = true;
      this.begunResponse = false;
      LOG.log(() -> "connecting to: " + this.url + " with method: " + this.method);

      this.socket = this.getConnection();
      // Either logger being on routes the input through an echoing stream.
      this.in = new DataInputStream((!LOG.isEnabled() && !STREAM_LOG.isEnabled()) ? this.socket.getInputStream() : new EchoInputStream(this.socket.getInputStream()));
      this.out = this.socket.getOutputStream();
      if (STREAM_LOG.isEnabled()) {
        this.out = new EchoOutputStream(this.out);
      }
      final StringBuilder msg = new StringBuilder();
      String file = this.url.getFile();
      if (file == null || file.trim().length() <= 0) {
        file = "/";
      }

      msg.append(this.method).append(" ").append(file).append(" HTTP/").append("1.1").append("\r\n");
      byte[] postData = null;
      // A body is sent for POST or whenever bytes were buffered; a POST with nothing written sends
      // Content-Length: 0.
      if (this.method.equals("POST") || (this.bos != null && this.bos.size() > 0)) {
        postData = ((this.bos != null) ? this.bos.toByteArray() : new byte[0]);
        this.requestHeaders.put("Content-Length", String.valueOf(postData.length));
      }

      // sort headers by some predefined order based on hostname
      final List<Header> sortedHeaders = new ArrayList<>(this.requestHeaders);

      // add cookies based on the url host before sorting based on hostname
      CustomURLStreamHandlerFactory.this.writeCookieHeaders(this.url, sortedHeaders);

      // sort the headers based on hostname
      HeaderComparator headerComparator = CustomURLStreamHandlerFactory.headerSortingByHost.get(this.url.getHost().toLowerCase());
      if (headerComparator == null) {
        headerComparator = CustomURLStreamHandlerFactory.headerSortingByHost.get("*");
      }
      if (headerComparator != null) {
        sortedHeaders.sort(headerComparator);
      }

      // add the sorted headers to the request
      for (final Header hdr : sortedHeaders) {
        msg.append(hdr.name).append(": ").append(hdr.value).append("\r\n");
      }

      msg.append("\r\n");
      final byte[] headerBytes = msg.toString().getBytes(StandardCharsets.UTF_8);
      this.out.write(headerBytes);
      // Headers go to stderr only when header logging is on and stream logging is off.
      if (LOG.isEnabled() && !STREAM_LOG.isEnabled()) {
        System.err.println("Connecting with http headers:");
        System.err.write(headerBytes, 0, headerBytes.length);
        System.err.println("---end headers");
      }
      if (postData != null) {
        this.out.write(postData);
      }
      this.out.flush();
    }

    /**
     * Reads the response once per request. It parses the status line and headers, updates cookies,
     * stacks decoding streams and follows any redirect, all before callers see the response.
     */
    private synchronized void beginResponse() throws IOException {
      if (this.begunResponse) {
        return;
      }
      this.begunResponse = true;
      // interim 100 (Continue) responses are skipped until the final response arrives
      for (boolean gotResponseHeaders = false; !gotResponseHeaders; gotResponseHeaders = (this.responseCode != 100)) {
        String statusLine;
        // Blank lines before the status line are skipped; end of stream at this point means the
        // server closed without replying.
        for (statusLine = IOUtils.readline(this.in); statusLine != null && statusLine.trim().length() <= 0; statusLine = IOUtils.readline(this.in)) {
        }
        if (statusLine == null) {
          throw new IOException("Connection dropped by server");
        }
        statusLine = statusLine.trim();
        this.responseCode = -1;
        this.responseMessage = "";
        // The status line is split at spaces: "HTTP/1.1 404 Not Found" gives code 404 and message
        // "Not Found", while "HTTP/1.1 200" gives 200 and "". A non-numeric code throws
        // NumberFormatException.
        int idx = statusLine.indexOf(32);
        if (idx < 0) {
          throw new IOException("Invalid HTTP response: " + statusLine);
        }
        statusLine.substring(0, idx);
        int startIdx = idx + 1;
        idx = statusLine.indexOf(32, idx + 1);
        final String responseCodeStr = (idx < 0) ? statusLine.substring(startIdx) : statusLine.substring(startIdx, idx);
        this.responseCode = Integer.parseInt(responseCodeStr.trim());
        if (idx >= 0) {
          startIdx = idx + 1;
          this.responseMessage = statusLine.substring(startIdx);
        }
        else {
          this.responseMessage = "";
        }
        // Header lines are read up to the empty line. Names are trimmed and lower-cased, and
        // values are split at the first colon, so "Date: Mon, 10:00" keeps "Mon, 10:00". A line
        // without a colon is stored as a name with an empty value.
        while (true) {
          final String inp = IOUtils.readline(this.in);
          if (inp == null) {
            throw new IOException("Unexpected end of HTTP headers");
          }
          if (inp.equals("")) {
            break;
          }
          final int colIdx = inp.indexOf(":");
          if (colIdx >= 0) {
            final String key = inp.substring(0, inp.indexOf(":"));
            String val = inp.substring(inp.indexOf(":") + 1);
            val = val.trim();
            this.headers.put(key.trim().toLowerCase(), val);
          }
          else {
            this.headers.put(inp.trim(), "");
          }
        }
        // Runs after every header block, so the cookie list is updated before the body is read or
        // a redirect is followed.
        CustomURLStreamHandlerFactory.this.getCookieHeaders(this.url, this.headers);
      }
      // Decoding layers are stacked in order: chunked framing is removed first, then the
      // Content-Length limit wraps the encoded bytes, then gzip or deflate. Each handled header is
      // removed so callers do not decode the stream again.
      if (this.headers.get("transfer-encoding", "").equalsIgnoreCase("chunked")) {
        this.in = new ChunkedInputStream(this.in);
        this.headers.removeHeaderWithName("transfer-encoding");
      }
      final String contentLengthStr = this.headers.get("content-length", null);
      if (contentLengthStr != null) {
        // A malformed Content-Length throws NumberFormatException out of this method.
        final long contentLength = Long.parseLong(contentLengthStr);
        this.in = new LimitedInputStream(this.in, contentLength);
      }
      final String contentEncoding = this.headers.get("content-encoding", "");
      if (contentEncoding.equalsIgnoreCase("gzip")) {
        this.in = new GZIPInputStream(this.in);
        this.headers.removeHeaderWithName("content-encoding");
      }
      else if (contentEncoding.equals("deflate")) {
        // HTTP's deflate is the zlib-wrapped form. Unlike gzip, this encoding name is matched
        // case-sensitively.
        this.in = new InflaterInputStream(this.in, new Inflater());
        this.headers.removeHeaderWithName("content-encoding");
      }
      final String locationHeader = this.headers.get("location");
      // Redirects are followed only when instance redirects are enabled, the code is 3xx and a
      // Location is present; Location is resolved against the current URL. Moving from https to
      // anything else is refused. The follow-up is always a GET without a body. After 10 redirects
      // the next one throws, so up to 10 are followed.
      if (this.getInstanceFollowRedirects() && this.responseCode >= 300 && this.responseCode < 400 && locationHeader != null) {
        final URL newURL = new URL(this.url, this.headers.get("location"));
        LOG.log(() -> "asked to redirect from " + this.url + " to " + newURL + " based on header: " + this.headers.get("location"));
        if (this.url.getProtocol().equals("https") && !newURL.getProtocol().equals("https")) {
          throw new SecurityException("Server sent redirect from a secure connection to a non-secure connection. Stopping");
        }
        this.url = newURL;
        this.method = "GET";
        this.bos = null;
        this.requestHeaders.removeHeaderWithName("Content-Length");
        ++this.redirections;
        if (this.redirections > 10) {
          throw new IOException("Too many URL redirections (" + this.redirections + ")");
        }
        // These placeholders are overwritten when the recursive beginResponse reads the next
        // response.
        this.responseCode = 205;
        this.responseMessage = "";
        this.headers.clear();
        CustomURLStreamHandlerFactory.this.setDefaultHeaders(this.url, this);
        this.connected = false;
        this.begunResponse = false;
        // Reopening through connect() picks plain or TLS from the new URL's protocol. The
        // recursive call leaves the final response's code, headers and input stream on this
        // object.
        this.connect();
        this.beginResponse();
      }
    }

    @Override
    public int getResponseCode() throws IOException {
      this.connect();
      this.beginResponse();
      return this.responseCode;
    }

    @Override
    public String getResponseMessage() throws IOException {
      this.connect();
      this.beginResponse();
      return this.responseMessage;
    }

    /**
     * Any failure to connect or read yields null instead of an exception.
     */
    @Override
    public String getHeaderField(final String key) {
      super.getHeaderField(key);
      try {
        this.connect();
        this.beginResponse();
      }
      catch (Exception e) {
        return null;
      }
      return this.headers.get(key);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
      final Map<String, List<String>> fields = new HashMap<>();
      // A repeated response header, such as several Set-Cookie lines, lists each of its values.
      for (final Header hdr : this.headers) {
        if (hdr == null) {
          continue;
        }
        fields.computeIfAbsent(hdr.name, k -> new ArrayList<>()).add(hdr.value);
      }
      return fields;
    }

    @Override
    public String getHeaderFieldKey(final int i) {
      if (i < 0 || i >= this.headers.size()) {
        return null;
      }
      return this.headers.get(i).name;
    }

    @Override
    public String getHeaderField(final int i) {
      if (i < 0 || i >= this.headers.size()) {
        return null;
      }
      return this.headers.get(i).value;
    }

    @Override
    public String getContentType() {
      try {
        this.connect();
        this.beginResponse();
      }
      catch (Exception e) {
        AppDebug.ALL.log(e);
      }
      final String val = this.getHeaderField("content-type");
      if (val == null) {
        return "text/html";
      }
      return val;
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
      if (this.bos == null) {
        this.bos = new ByteArrayOutputStream();
      }
      if ("GET".equals(this.method)) {
        this.method = "POST";
      }
      return this.bos;
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
      this.connect();
      this.beginResponse();
      return this.in;
    }

    @Override
    public void disconnect() {
      try {
        this.socket.close();
      }
      catch (Exception ex) {}
    }

    /** The helper's TLS socket (over the tunnel if one is given); other failures become IOExceptions. */
    private Socket sslSocket(final HttpsHelper h, final String host, final int port, final Socket tunnel) throws IOException {
      try {
        return tunnel == null ? h.getSSLSocket(host, port) : h.getSSLSocket(host, port, tunnel);
      }
      catch (IOException e) {
        throw e;
      }
      catch (Exception e) {
        throw new IOException(e);
      }
    }

    final Socket getConnection() throws IOException {
      final URL destinationURL = this.url;
      final String destHost = destinationURL.getHost();
      final boolean isSecure = destinationURL.getProtocol().equalsIgnoreCase("https");
      int destPort = destinationURL.getPort();
      if (destPort <= 0) {
        destPort = isSecure ? 443 : this.getDefaultPort();
      }
      if (isSecure) {
        final HttpsHelper sslHelper = CustomURLStreamHandlerFactory.this.httpsHelper;
        // HTTPS through a proxy first opens a CONNECT tunnel, then layers TLS over it; autoClose
        // true closes the tunnel together with the TLS socket.
        if (this.proxy != null && this.proxy.type() == Proxy.Type.HTTP) {
          final Socket proxySocket = this.getPassthroughConnection(destHost, destPort, this.proxy);
          if (sslHelper != null) {
            return this.sslSocket(sslHelper, destHost, destPort, proxySocket);
          }
          final SSLSocketFactory sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
          return this.withHostnameVerification(sslFactory.createSocket(proxySocket, destHost, destPort, true));
        }
        else {
          if (sslHelper != null) {
            return this.sslSocket(sslHelper, destHost, destPort, null);
          }
          final SSLSocketFactory sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
          return this.withHostnameVerification(sslFactory.createSocket(destHost, destPort));
        }
      }
      else {
        // Plain HTTP through a proxy also uses a CONNECT tunnel, so the request line can keep just
        // the path.
        if (this.proxy != null && this.proxy.type() == Proxy.Type.HTTP) {
          return this.getPassthroughConnection(destHost, destPort, this.proxy);
        }
        return new Socket(destHost, destPort);
      }
    }

    /**
     * Setting the endpoint identification algorithm to "HTTPS" makes the TLS handshake check the
     * server certificate against the host name. Sockets from the helper are returned as they are,
     * without this step.
     */
    private Socket withHostnameVerification(final Socket socket) {
      if (socket instanceof SSLSocket) {
        final SSLSocket sslSocket = (SSLSocket) socket;
        final SSLParameters params = sslSocket.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(params);
      }
      return socket;
    }

    /**
     * Sends an HTTP/1.0 CONNECT with Host, User-Agent and, when configured, Basic
     * Proxy-Authorization. It returns the raw proxy socket only after a 200 reply.
     */
    private Socket getPassthroughConnection(final String destHost, final int destPort, final Proxy proxy) throws IOException {
      final InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
      final Socket proxySocket = new Socket(proxyAddress.getHostString(), proxyAddress.getPort());
      final OutputStream out = proxySocket.getOutputStream();
      final String msg = "CONNECT " + destHost + ":" + destPort + " HTTP/1.0\r\nHost: " + destHost + ":" + destPort + "\r\nUser-Agent: " + CustomURLStreamHandlerFactory.DEFAULT_AGENT + "\r\n"
          + (this.proxyAuthHeader != null ? "Proxy-Authorization: Basic " + this.proxyAuthHeader + "\r\n" : "") + "\r\n";
      byte[] b;
      try {
        // If that charset name is unsupported, the platform default encoding is used.
        b = msg.getBytes("ASCII7");
      }
      catch (UnsupportedEncodingException ignored) {
        b = msg.getBytes();
      }
      out.write(b);
      out.flush();
      // read the proxy's reply up to the blank line, keeping only its status line
      final byte[] reply = new byte[256];
      int replyLen = 0;
      int newlinesSeen = 0;
      boolean headerDone = false;
      final InputStream in = proxySocket.getInputStream();
      while (newlinesSeen < 2) {
        final int i = in.read();
        if (i < 0) {
          throw new IOException("Unexpected EOF from proxy");
        }
        if (i == 10) {
          headerDone = true;
          ++newlinesSeen;
        }
        else if (i != 13) {
          newlinesSeen = 0;
          if (headerDone || replyLen >= reply.length) {
            continue;
          }
          reply[replyLen++] = (byte) i;
        }
      }
      String replyStr;
      try {
        replyStr = new String(reply, 0, replyLen, "ASCII7");
      }
      catch (UnsupportedEncodingException ignored2) {
        replyStr = new String(reply, 0, replyLen);
      }
      List<String> tokens = StringUtils.splitIntoList(replyStr, ' ');
      // For "HTTP/1.1 200 OK" the tokens become ["200"], so the code checked is "200".
      if (tokens.size() > 0 && tokens.get(0).startsWith("HTTP")) {
        tokens = tokens.subList(1, tokens.size() - 1);
      }
      final String responseCode = (tokens.size() > 0) ? tokens.get(0) : "";
      if (!responseCode.equals("200")) {
        throw new IOException("Unable to tunnel through " + proxyAddress.getHostString() + ":" + proxyAddress.getPort() + ".  Proxy returns \"" + replyStr + "\"");
      }
      return proxySocket;
    }
  }

  /**
   * Writes the same request as its parent, but it builds the request before opening the socket.
   * connected is set only after the socket is obtained, so a failed attempt can be retried, and
   * non-IO failures are rethrown as IOException.
   */
  private class HttpsURLConnectionImpl extends HttpURLConnectionImpl {
    @Override
    protected int getDefaultPort() {
      // getConnection already picks 443 for https URLs, so this default matters only if the URL's
      // protocol is not https.
      return 443;
    }

    HttpsURLConnectionImpl(final URL url) {
      this(url, (Proxy) null);
    }

    HttpsURLConnectionImpl(final URL url, final Proxy proxy) {
      super(url, proxy);
    }

    @Override
    public synchronized void connect() throws IOException {
      if (this.connected) {
        return;
      }
      LOG.log(() -> "connecting to: " + this.url + " with method: " + this.method);

      try {
        String file = this.url.getFile();
        if (file == null || file.trim().length() <= 0) {
          file = "/";
        }
        // build the HTTP request line
        final StringBuilder msg = new StringBuilder();
        msg.append(this.method).append(" ").append(file).append(" HTTP/").append("1.1").append("\r\n");

        byte[] postData = null;
        if (this.method.equals("POST") || (this.bos != null && this.bos.size() > 0)) {
          postData = ((this.bos != null) ? this.bos.toByteArray() : new byte[0]);
          this.requestHeaders.put("Content-Length", String.valueOf(postData.length));
        }

        // sort headers by some predefined order based on hostname
        final List<Header> sortedHeaders = new ArrayList<>(this.requestHeaders);

        // add cookies based on the url host before sorting based on hostname
        CustomURLStreamHandlerFactory.this.writeCookieHeaders(this.url, sortedHeaders);

        // sort the headers based on hostname
        HeaderComparator headerComparator = CustomURLStreamHandlerFactory.headerSortingByHost.get(this.url.getHost().toLowerCase());
        if (headerComparator == null) {
          headerComparator = CustomURLStreamHandlerFactory.headerSortingByHost.get("*");
        }
        if (headerComparator != null) {
          sortedHeaders.sort(headerComparator);
        }

        // add the sorted headers to the request
        for (final Header hdr : sortedHeaders) {
          msg.append(hdr.name).append(": ").append(hdr.value).append("\r\n");
        }

        // write the headers
        this.socket = this.getConnection();
        this.out = this.socket.getOutputStream();
        if (STREAM_LOG.isEnabled()) {
          this.out = new EchoOutputStream(this.out);
        }
        this.connected = true;
        msg.append("\r\n");
        final byte[] headerBytes = msg.toString().getBytes(StandardCharsets.UTF_8);
        this.out.write(headerBytes);
        if (LOG.isEnabled() && !STREAM_LOG.isEnabled()) {
          System.err.println("Connecting with https headers:");
          System.err.write(headerBytes, 0, headerBytes.length);
          System.err.println("---end headers");
        }
        if (postData != null) {
          this.out.write(postData);
        }
        this.out.flush();
        // The input stream is opened only after the request and body are flushed; beginResponse
        // reads from it next.
        this.in = new DataInputStream((!LOG.isEnabled() && !STREAM_LOG.isEnabled()) ? this.socket.getInputStream()
                : new EchoInputStream(this.socket.getInputStream()));
      }
      catch (Exception e) {
        if (e instanceof IOException) {
          throw (IOException) e;
        }
        throw new IOException(String.valueOf(e));
      }
    }
  }
}
