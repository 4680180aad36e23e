package com.pelnovia.apps.md.controller.olb;

import com.zaltaria.util.AppLogger;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Helper class for a HTTPURLConnection, which doesn't allow us to
 * set certain headers designed to help us connect more effectively and
 * anonymously. Additionally, this class adds a collection handler, which
 * allows us to capture any download responses that we're interested in.
 * We won't capture any other responses to avoid interfering with them.
 */

public class HTTPURLConnectionHelper {

  public static String DEFAULT_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1.2 Safari/605.1.15";

   public static boolean COOKIES_ENABLED = true;

  public static final String HTTP_PROTO_VERSION = "1.1";

  public static String DEFAULT_DO_NOT_TRACK = "1";

  private MoneybotURLStreamHandlerFactory moneybot;
  private HttpURLConnection mainConnection;

  private final Headers responseHeaders;
  private final Headers requestHeaders;

  private Socket socket;

  private Proxy proxy = null;
  private File logPath = null;
  private boolean connected = false;
  private boolean begunResponse = false;

  private InputStream in;
  private OutputStream out;
  private URL url;
  private String method;

  /** Cookies that were set as plain request headers, tracked separately from those
   * supplied by the CookieHandler so that they can be merged back into requests. */
  private boolean setUserCookies = true;
  private String userCookies = null;
  private String userCookies2 = null;

  private static final List<String> WRITE_ONLY_HEADERS = List.of("Proxy-Authorization", "Authorization");
  private static final List<String> EXTENDED_WRITE_ONLY_HEADERS = List.of("Proxy-Authorization", "Authorization", "Cookie", "Cookie2");


  /** Sets the default User-Agent string. */
  public static void setDefaultAgent(String agentInfo) {
    DEFAULT_AGENT = agentInfo;
  }

  /** Sets the default headers on a Java HTTPURLConnection. */
  static void setDefaultHeaders(HttpURLConnection conn, int defaultPort ) {
    URL url = conn.getURL();
    String hostStr = url.getHost();
    int port = url.getPort();
	// getPort returns -1 when the URL has no explicit port; in that case the Host header carries
	// the bare host name.
	boolean usesDefaultPort = port <= 0;
    hostStr = usesDefaultPort ? hostStr : (hostStr+":"+port);

    conn.setRequestProperty("Host", hostStr);
    conn.setRequestProperty("Accept-Encoding", "gzip, inflate");
    if(DEFAULT_DO_NOT_TRACK!=null)
      conn.setRequestProperty("DNT", DEFAULT_DO_NOT_TRACK);
  }

  HTTPURLConnectionHelper(MoneybotURLStreamHandlerFactory moneybot, HttpURLConnection mainConnection, URL url, Proxy proxy ) {
    this.moneybot = moneybot;
    this.mainConnection = mainConnection;
    this.proxy = proxy;
    this.url = url;
    method = "GET";
    if(url.getProtocol().equalsIgnoreCase("https")) {
      //if we have a MoneybotURLStreamHandlerFactory.DEBUG_PROXY, we should use that
      Proxy debugProxy = MoneybotURLStreamHandlerFactory.DEBUG_PROXY;
      if(debugProxy!=null) {
        this.proxy = debugProxy;
      }else{
        this.proxy = proxy;    
      }
    }
    mainConnection.setUseCaches(true);
    responseHeaders = new Headers();
	  requestHeaders = new Headers();
  }

  private int getDefaultPort() {
    String protocol = this.url.getProtocol();
    if(protocol != null && protocol.equalsIgnoreCase("https"))
      return 443;
    return 80;
  }

  /** Replacement for getURL, as we may sometimes follow redirects. */
  URL getURL() {
    return url;
  }

  // --------- HttpURLConnection methods --------------
  void setRequestMethod(String newMethod) throws ProtocolException {
    if(newMethod==null) {throw new NullPointerException("Cannot set a null request method on HTTPURLConnectionHelper");}
    if(connected){throw new ProtocolException("Can't reset method: already connected");}
    method = newMethod;
  }

  String getRequestMethod() {
    return method;
  }

  int getResponseCode() throws IOException {
    this.connect();
    this.beginResponse();
    if(response==null) {throw new IOException("No response received");}
    return response.responseCode;
  }

  public String getResponseMessage() throws IOException {
    this.connect();
    this.beginResponse();
    if(response==null) {throw new IOException("No response received");}
    return response.responseMessage;
  }

  public String getHeaderField(String key) {
    try {
      this.connect();
      this.beginResponse();
    } catch (Exception e) {
      return null;
    }
    return responseHeaders.get(key);
  }

  public String getHeaderFieldKey(int i) {
    if(i<0 || i>=responseHeaders.size()) return null;
    return responseHeaders.get(i).name;
  }

  public String getHeaderField(int i) {
    if(i<0 || i>=responseHeaders.size()) return null;
    return responseHeaders.get(i).value;
  }

  public Map<String, List<String>> getHeaderFields() {
    Map<String, List<String>> fields = new HashMap<>();
    for(Header hdr : responseHeaders) {
      if(hdr==null) continue;
      fields.computeIfAbsent(hdr.name, k -> new ArrayList<>()).add(hdr.value);
    }
    return fields;
  }
  
  public String getContentType() {
    try {
      this.connect();
      this.beginResponse();
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
    String val = this.getHeaderField("content-type");
    if(val==null) {
      return MoneybotURLStreamHandlerFactory.DEFAULT_CONTENT_TYPE;
    }else{
      return val;
    }
  }

  private ByteArrayOutputStream bos = null;
  /** Retrieve an output stream for writing to the post data. */
  public synchronized OutputStream getOutputStream() throws IOException {
    if(bos==null)
      bos = new ByteArrayOutputStream();
    // Writing a body turns a GET into POST on the wrapped connection; writeRequest also treats any
    // non-empty body as post data, whatever the method.
    if("GET".equals(method)) {
      mainConnection.setRequestMethod("POST");
    }
    return bos;
  }

  public synchronized InputStream getErrorStream() {
    try{
      this.connect();
      this.beginResponse();
    }catch(Exception e){
      e.printStackTrace(System.err);
    }
    // The same body stream is returned as the error stream for 4xx/5xx codes; both getters share
    // one stream, so the body can only be read once.
    return response!=null &&
           response.responseCode>=400 ? in : null;
  }

  public synchronized InputStream getInputStream() throws IOException {
    this.connect();
    this.beginResponse();
    return in;
  }
  
  Socket getSocket() {
    try{
      this.connect();
      this.beginResponse();
    }catch(Exception e){
      e.printStackTrace(System.err);
    }
    return socket;
  }


  /**
  Convert a URL into a URI from its individual parts, falling back to a manually
  assembled string if that fails.  Returns null if no URI could be made.
   */
  private static URI fallbackConvertURLToURI(URL url) {
    String scheme = url.getProtocol();
    String auth = url.getAuthority();
    String host = url.getHost();
    int port = url.getPort();
    String path = url.getPath();
    String query = url.getQuery();
    String ref = url.getRef();

    try {
      return new URI(scheme, null, host, port, path, query, ref);
    }catch(URISyntaxException e) {
      System.err.println("Encountered syntax error converting URL to URI (url: "+url);
      e.printStackTrace();
      // alternate approach: preserve the original URL minus a ":-1" port
      if(auth!=null && auth.endsWith(":-1")) {
        // URL.getAuthority can end in ":-1" when no port was given; that suffix is dropped so the
        // string can be parsed.
        auth = auth.substring(0, auth.length()-3);
      }
      //scheme:[//authority][path][?query][#fragment]
      StringBuilder sb = new StringBuilder();
      if(scheme!=null) {
        sb.append(scheme);
        sb.append(':');
      }
      if(host!=null) {
        sb.append("//");
        // IPv6 literal hosts must be bracketed in a URI, for example ::1 becomes [::1].
        boolean needBrackets = host.indexOf(':')>=0 && !host.startsWith("[") && !host.endsWith("]");
        if(needBrackets)
          sb.append('[');
        sb.append(host);
        if(needBrackets)
          sb.append(']');
        // A host with no explicit port reports -1 from URL.getPort, and then no port is written.
        if(port!=-1) {
          sb.append(':');
          sb.append(port);
        }
      } else if(auth!=null) {
        sb.append("//");
        sb.append(URLEncoder.encode(auth, StandardCharsets.UTF_8));
      }
      if(path!=null && !path.startsWith("/")) {
        path = "/"+path;
      }
      if(path!=null) {
        sb.append(path);
      }
      if(query!=null) {
        sb.append('?');
        sb.append(query);
      }
      try{
        return new URI(sb.toString());
      }catch(URISyntaxException e2) {
        System.err.println("Failed to convert URL (" + url + ") to URI with manually generated string ("+sb.toString()+")");
        e2.printStackTrace();
        return null;
      }
    }
  }

  /** Convert the URL of this connection into a URI, falling back to our own conversion.
   * @return URI based on the URL of this connection, or null
   */
  private URI getURI() {
    return urlToURI(url);
  }

  private URI urlToURI(URL url) {
    try {
      return url.toURI();
    }catch(URISyntaxException e){
      //we shouldn't need the fallback normally
      e.printStackTrace();
      return fallbackConvertURLToURI(url);
    }
  }

  /** Uses Java's standard cookie handling, to retrieve cookies and add them to the request headers. */
  void addCookiesToRequestHeaders() {
    if( ! COOKIES_ENABLED) {
      return;
    }
    try {
      CookieHandler cookieHandler = CookieHandler.getDefault();
      if(cookieHandler!=null) {
          synchronized (this) {
          // we had existing user cookies set as normal HTTP headers, we should remember them
          // but only the first time cookies are merged
          if (setUserCookies) {
            // The first merge saves any Cookie and Cookie2 values the caller set directly. On
            // later calls the saved values are re-applied, so handler cookies are refreshed
            // without losing the caller's own.
            this.userCookies = requestHeaders.get("Cookie");
            this.userCookies2 = requestHeaders.get("Cookie2");
            setUserCookies = false;
          }
        }
        // clear the user cookies; they are put back after the cookie handler's cookies are added
        requestHeaders.removeHeaderWithName("Cookie");
        requestHeaders.removeHeaderWithName("Cookie2");

        URI uri = this.getURI();
        if(uri!=null) {
          MoneybotURLStreamHandlerFactory.LOG.log(()->"CookieHandler request for "+uri);
          // Authorization headers are kept out of what the CookieHandler sees.
          Map<String, List<String>> cookies = cookieHandler.get(uri, requestHeaders.getHeadersExcept(WRITE_ONLY_HEADERS).copyToMap());
          if (!cookies.isEmpty()) {
            MoneybotURLStreamHandlerFactory.LOG.log(()->"Cookies retrieved: " + cookies.toString());
            // set the merged cookie value
            for (Map.Entry<String, List<String>> entry : cookies.entrySet()) {
              String key = entry.getKey();
              if (!"Cookie".equalsIgnoreCase(key) && !"Cookie2".equalsIgnoreCase(key))
                continue;
              List<String> l = entry.getValue();
              if (l == null || l.isEmpty())
                continue;
              StringJoiner cookieValue = new StringJoiner("; ");
              for (String value : l) {
                // strip the quoted attributes (e.g. ;$Path="...") that the cookie handler leaves
                // attached to the value, and unquote what remains
                int domainIdx = value.indexOf("\";$Path=\"");
                // A value such as a="1";$Path="/" becomes a=1. A value without a $Path part is
                // left unchanged, quotes included.
                if (domainIdx > 0) {
                  value = value.substring(0, domainIdx);
                  value = value.replace("=\"", "=");
                }
                cookieValue.add(value);
              }
              requestHeaders.add(new Header(key, cookieValue.toString()));
            }
          }
        }
        // need to put back the user cookies that have been set on Cookie, so we can represent them
        if(userCookies!=null) {
          MoneybotURLStreamHandlerFactory.LOG.log(()->"Setting Cookie header: "+userCookies);
          // set() replaces the handler's Cookie header, so a caller-supplied cookie overrides the
          // handler cookies for that name rather than being merged with them.
          requestHeaders.set("Cookie", userCookies);
        }
        if(userCookies2!=null) {
          MoneybotURLStreamHandlerFactory.LOG.log(()->"Setting Cookie2 header: "+userCookies2);
          requestHeaders.set("Cookie2", userCookies2);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  public synchronized Map<String, List<String>> getRequestProperties() {
	if (this.connected) {
      throw new IllegalStateException("Already connected");
    }

    // Before cookie merging, the raw Cookie headers are returned. After it, only the caller's own
    // saved cookies are shown, never those added by the handler.
    if(setUserCookies) {
      // user cookies haven't been separated from the headers yet
      return requestHeaders.getHeadersExcept(WRITE_ONLY_HEADERS).copyToMap();
    }

    // we have user-cookies that were added as normal headers, so we should pass them back
    // however, we don't want to pass the actual headers, that's our business only
    Map<String, List<String>> userCookiesMap = null;
    if(userCookies!=null || userCookies2!=null) {
      userCookiesMap = new HashMap<>();
      if(userCookies!=null) {
        userCookiesMap.put("Cookie", Arrays.asList(userCookies));
      }
      if(userCookies2!=null) {
        userCookiesMap.put("Cookie2", Arrays.asList(userCookies2));
      }
    }
    // Cookie headers are left out here and only the saved user cookies are merged back in.
    return requestHeaders.getHeadersExcept(EXTENDED_WRITE_ONLY_HEADERS).copyAndMergeFrom(userCookiesMap).copyToMap();
  }

  /**
   * Whether this connection uses a proxy server.
   */
  public boolean usingProxy() {
	  return this.proxy != null && this.proxy.type() != Proxy.NO_PROXY.type();
  }

  public void setRequestProperty(String property, String val) {
    AppLogger log = MoneybotURLStreamHandlerFactory.LOG;
    if(log.isEnabled() && property.toLowerCase().contains("cookie")) {
      log.log(">>> setRequestProperty(cookie, "+val+") to conn: "+ (logPath==null ? null : logPath.getName()));
      String existingCookie = requestHeaders.get("cookie", null);
      if(existingCookie!=null) {
        log.log("  existing cookie header found: "+existingCookie);
      }
    }
    requestHeaders.put(property, val);
  }

  public void addRequestProperty(String property, String val) {
    AppLogger log = MoneybotURLStreamHandlerFactory.LOG;
    if(log.isEnabled() && property.toLowerCase().contains("cookie")) {
      log.log(">>> addRequestProperty(cookie, "+val+") to conn: "+ (logPath==null ? null : logPath.getName()));
      String existingCookie = requestHeaders.get("cookie", null);
      if(existingCookie!=null) {
        log.log("  existing cookie header found: "+existingCookie);
      }
    }
	  requestHeaders.add(new Header(property, val));
  }

  /**
   * Returns the value of the request header property with the specified name.
   */
  public String getRequestProperty(String propertyName) {
    if (propertyName == null) {
      return null;
    }
    // Authorization headers can be set but never read back.
    for(String excludeHeaderName: WRITE_ONLY_HEADERS) {
      if(propertyName.equalsIgnoreCase(excludeHeaderName)) {
        // write-only headers are never returned
        return null;
      }
    }
    if(!setUserCookies) {
      // we wrapped others and stored them here
      if(propertyName.equalsIgnoreCase("Cookie")) {
        return userCookies;
      }
      if(propertyName.equalsIgnoreCase("Cookie2")) {
        return userCookies2;
      }
    }
	  return requestHeaders.get(propertyName);
  }

  public final Socket getConnection() throws IOException {
    URL destinationURL = this.url;
    String destHost = destinationURL.getHost();
    boolean isSecure = destinationURL.getProtocol().equalsIgnoreCase("https");
    int destPort = destinationURL.getPort();
    if(destPort <= 0)
      destPort = this.getDefaultPort();

    if(isSecure) {
      // HTTPS through an HTTP proxy needs a CONNECT tunnel first; any other proxy type falls
      // through to a direct TLS connection to the destination.
      if(this.proxy != null && this.proxy.type() == Proxy.Type.HTTP) {
        // Open a socket to connect to the HTTPS URL through the proxy
        Socket proxySocket = getPassthroughConnection( destHost, destPort, this.proxy );
        //at this point we've opened a socket to the proxy.  we need to switch it to SSL.
        //we need to create an SSL socket on top of the proxySocket.
        SSLSocketFactory sslFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
        // The TLS socket wraps the tunnelled proxy socket and uses the destination host, not the
        // proxy, for SNI and certificate checking; autoClose=true means closing the TLS socket
        // also closes the proxy socket.
        return verifyHostname((SSLSocket)sslFactory.createSocket(proxySocket, destHost, destPort, true));
      }else{
        SSLSocketFactory sslFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
        return verifyHostname((SSLSocket)sslFactory.createSocket(destHost, destPort));
      }
    } else {
      // Plain HTTP through an HTTP proxy also uses a CONNECT tunnel rather than sending an
      // absolute URL to the proxy.
      if(this.proxy != null && this.proxy.type() == Proxy.Type.HTTP)
        return getPassthroughConnection( destHost, destPort, this.proxy );
      else
        return new Socket( destHost, destPort );
    }
  }

  private static Socket verifyHostname(SSLSocket sslSocket) {
    SSLParameters params = sslSocket.getSSLParameters();
    // Setting the "HTTPS" endpoint identification algorithm makes the TLS handshake check the
    // server certificate against the host name; a raw SSLSocket does not do this by default.
    params.setEndpointIdentificationAlgorithm("HTTPS");
    sslSocket.setSSLParameters(params);
    return sslSocket;
  }

  private Socket getPassthroughConnection(String destHost, int destPort, Proxy proxy) throws IOException {
    InetSocketAddress proxyAddress = (InetSocketAddress)proxy.address();
    Socket proxySocket = new Socket(proxyAddress.getAddress(), proxyAddress.getPort());

    //send the CONNECT command to open a tunnel to the peer
    OutputStream out = proxySocket.getOutputStream();
    String msg =
      "CONNECT " + destHost +
      ":" + destPort +
      " HTTP/1.0\n" +
      "User-Agent: " + DEFAULT_AGENT + "\r\n"+
      "\r\n";

    byte b[];
    try {
      b = msg.getBytes("ASCII7");
    } catch ( UnsupportedEncodingException ignored ) {
      b = msg.getBytes();
    }
    out.write(b);
    out.flush();

    //read the response from the proxy server
    byte[] reply = new byte[256];
    int replyLen = 0;
    int newlinesSeen = 0;
    boolean headerDone = false;     /* Done on first newline */

    InputStream in = proxySocket.getInputStream();
    // Reads the proxy reply byte by byte until an empty line, so no byte after the proxy's headers
    // is consumed before the TLS handshake on this same socket. A '\r' neither counts nor resets
    // the newline count, so both "\n\n" and "\r\n\r\n" end the loop.
    while(newlinesSeen < 2) {
      int i = in.read();
      if( i < 0 )
        throw new IOException("Unexpected EOF from proxy");
      if (i == '\n') {
        headerDone = true;
        ++newlinesSeen;
      } else
        if (i != '\r') {
          newlinesSeen = 0;
          // Only the first line (the status line) is kept, capped at 256 bytes; later header lines
          // are read and dropped.
          if (!headerDone && replyLen < reply.length) {
            reply[replyLen++] = (byte) i;
          }
        }
    }

    String replyStr;
    try {
      replyStr = new String(reply, 0, replyLen, "ASCII7");
    } catch ( UnsupportedEncodingException ignored ) {
      replyStr = new String(reply, 0, replyLen);
    }

    List<String> tokens = StringUtils.splitIntoList(replyStr, ' ');
    // A status line such as "HTTP/1.0 200 Connection established" splits into tokens; the leading
    // version token is dropped so the code is the first token left, "200". Any other code, or an
    // empty reply line, ends the tunnel attempt with an IOException.
    if(tokens.size()>0 && tokens.get(0).startsWith("HTTP")) {
      tokens = tokens.subList(1, tokens.size());
    }
    String responseCode = tokens.size()>0 ? tokens.get(0) : "";
    //this must be 200
    if (!responseCode.equals("200")) {
      throw new IOException("Unable to tunnel through "+proxyAddress.getHostString()+":"+proxyAddress.getPort()+
              ".  Proxy returns \"" + replyStr + "\"");
    }
    return proxySocket;
  }

  private Socket getSecureToProxyConnection(String destHost, int destPort, Proxy proxy) throws IOException {
    InetSocketAddress proxyAddress = (InetSocketAddress)proxy.address();
    SSLSocketFactory sslFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
    SSLSocket proxySocket = (SSLSocket)sslFactory.createSocket(proxyAddress.getAddress(), proxyAddress.getPort());
    return proxySocket;
  }

  HTTPResponse readResponseHeaders(InputStream in, URL url, Headers headers, File hdrLogFile) throws IOException {
    HTTPResponse response = new HTTPResponse();
    try (FileOutputStream hdrLogOut = hdrLogFile==null ? null : new FileOutputStream(hdrLogFile)) {
      InputStream hdrIn = hdrLogOut==null ? in : new EchoInputStream(in, hdrLogOut);
      boolean gotResponseHeaders = false;
      // Repeats while the status is 100 (Continue): its header block is consumed and the next
      // status line is read, so callers never see an interim response. Headers from every block,
      // the 100 block included, go into the same Headers object.
      while (!gotResponseHeaders) {
        response.statusLine = IOUtils.readline(hdrIn);
        // Blank lines before the status line are skipped; the end of the stream before any status
        // line means the server dropped the connection.
        while (response.statusLine != null && response.statusLine.trim().length() <= 0) {
          response.statusLine = IOUtils.readline(hdrIn);
        }
        if (response.statusLine == null) {
          throw new IOException("Connection dropped by server");
        }
        response.statusLine = response.statusLine.trim();
        int idx = response.statusLine.indexOf(' ');
        if (idx < 0) {
          throw new IOException("Invalid HTTP response: " + response.statusLine);
        }
        String httpVersion = (idx < 0 ? response.statusLine : response.statusLine.substring(0, idx));
        int startIdx = idx + 1;
        idx = response.statusLine.indexOf(' ', idx + 1);
        // "HTTP/1.1 200 OK" gives code "200" and message "OK"; "HTTP/1.1 200" with no reason
        // phrase gives an empty message.
        String responseCodeStr = (idx < 0 ? response.statusLine.substring(startIdx) : response.statusLine.substring(startIdx, idx)).trim();
        try {
          response.responseCode = Integer.parseInt(responseCodeStr);
        } catch (NumberFormatException nfe) {
          throw new IOException("Invalid HTTP response line: " + response.statusLine);
        }
        if (idx >= 0) {
          startIdx = idx + 1;
          response.responseMessage = response.statusLine.substring(startIdx);
        } else {
          response.responseMessage = "";
        }

        //now we parse headers until we see an empty line
        while (true) {
          String inp = IOUtils.readline(hdrIn);
          if (inp == null) {
            throw new IOException("Unexpected end of HTTP headers");
          } else if (inp.equals("")) {
            // Set-Cookie headers are handed to the CookieHandler at the end of each header block,
            // before any redirect is followed, so cookies set by a redirect response are sent to
            // the new location.
            extractCookiesFromHeaders(url, headers);
            gotResponseHeaders = response.responseCode != 100;
            break;
          } else {
            int colIdx = inp.indexOf(":");
            if (colIdx >= 0) {
              String key = inp.substring(0, inp.indexOf(":"));
              String val = inp.substring(inp.indexOf(":") + 1);
              // Header names are stored in lower case, so lookups such as "location" and
              // "content-type" below must use lower case or go through a case-insensitive get. A
              // line without a colon is kept as a name with an empty value.
              headers.add(new Header(key.trim().toLowerCase(), val.trim()));
            } else {
              headers.add(new Header(inp.trim(), ""));
            }
          }
        }
      }
    }
    return response;
  }

  /**
   * Runs once per connection: it writes the whole request and reads the response headers before
   * any caller gets the status, headers or body. The begunResponse flag stops re-entry from the
   * many public getters.
   */
  private synchronized void beginResponse() throws IOException {
    if(begunResponse) {return;}
    if(!connected) {
      this.mainConnection.connect();
    }
    // Set before the request is sent, so a failure part way through is not retried by later getter
    // calls on this connection.
    begunResponse = true;
    //need to set certain default headers
    MoneybotURLStreamHandlerFactory.setDefaultHeaders(mainConnection, getDefaultPort());

    addCookiesToRequestHeaders();

    File logDir = this.logPath;
    File respHdrFile = null;
    if(logDir!=null) {
      out = new EchoOutputStream(out, new FileOutputStream(new File(logDir.getParentFile(), logDir.getName()+"-"+reqLogCount+"-req.txt")));
      respHdrFile = new File(logDir.getParentFile(), logDir.getName()+"-"+reqLogCount+"-response-hdrs.txt");
    }
    // The request is only written here, so headers and POST data must be set before the first call
    // that triggers beginResponse.
    out = writeRequest(out, url, method, requestHeaders, this.bos, null);

    //read response headers
    HTTPResponse response = readResponseHeaders(in, url, responseHeaders, respHdrFile);
    this.response = response;

    MoneybotURLStreamHandlerFactory.LOG.log(()->">> "+method+" "+url+" \n <<"+response.statusLine+"\n"+
                    responseHeaders.getHeadersString(" <<"));

    String locationHeader = responseHeaders.get("location");
    HttpURLConnection mainConnection = this.mainConnection;

    // Any 3xx with a Location header is followed while redirect following is on for this connection. The method
    // is switched to GET and the buffered body is dropped, so a POST is never re-sent to the new
    // location.
    if( mainConnection.getInstanceFollowRedirects() &&
            (response.responseCode>=300 && response.responseCode < 400) &&
            locationHeader!=null ) {
      // redirect manually because we don't have access to the HttpURLConnection logic
      URL newURL = new URL(url, locationHeader);

      MoneybotURLStreamHandlerFactory.LOG.log(()->"asked to redirect from "+url+" to "+newURL+" based on header: "+ responseHeaders.get("location"));

      // Stops a redirect loop to the same address at once; other loops end when MAX_REDIRECTS is
      // passed.
      if(newURL.toString().equals(url.toString())) {
        throw new IOException("Redirected to the same URL! "+newURL);
      }
      URL previousURL = url;
      this.url = newURL;
      this.method = "GET";
      bos = null;
      responseHeaders.removeHeaderWithName("Content-Length");

      redirections++;
      if(redirections>MAX_REDIRECTS) {
        throw new IOException("Too many URL redirections ("+redirections+")");
      }
      // The status is temporarily reset; the recursive connect/beginResponse below replaces it
      // with the final response.
      response.responseCode = 205;
      response.responseMessage = "";
      responseHeaders.clear();
      // The old socket is not closed here; connect() opens a new one and replaces the socket and
      // stream fields.
      setDefaultHeaders(mainConnection, getDefaultPort());//reset the headers for the new connection
      connected = false;
      begunResponse = false;
      // Compared with the URL before this redirect, so this branch runs when the host changes.
      if(!newURL.getHost().equalsIgnoreCase(previousURL.getHost())) {
        // we can't reuse the items from the originally set cookies, because the path and domain are different
        // so revert to now fully implicitly managed
        setUserCookies = true;
        userCookies = null;
        userCookies2 = null;
      }
      this.connect();
      this.beginResponse();
    }else{
      // Order matters: chunked framing is removed before gzip is decoded, because the compressed
      // data is what was split into chunks. The headers are removed so callers do not try to
      // decode again.
      if(responseHeaders.get("transfer-encoding","").equalsIgnoreCase("chunked")) {
        in = new ChunkedInputStream(in);
		    responseHeaders.removeHeaderWithName("transfer-encoding");
      }
      if(responseHeaders.get("content-encoding","").equalsIgnoreCase("gzip")) {
        //if data was gzipped in transit, we need to unzip it here
        in = new GZIPInputStream(in);
		    responseHeaders.removeHeaderWithName("content-encoding");
      }
      if(shouldEchoStream(responseHeaders)) {
        in = new EchoInputStream(in);
      }
      if(logDir!=null) {
        in = new EchoInputStream(in, new FileOutputStream(new File(logDir.getParentFile(), logDir.getName()+"-"+reqLogCount+"-response-content.txt")));
      }
      // check for download responses that we might like to save to a file
      in = collectResponses(url, in, responseHeaders);
    }
  }

  // utility class to track whether we have a particular response and all the useful headers
  class HTTPResponse {
    String statusLine = null;
    int responseCode = -1;
    String responseMessage = "";
  }
  private int redirections = 0;
  private static final int MAX_REDIRECTS = 16;

  private HTTPResponse response;
  /** Characters removed from both ends of Content-Disposition fields. */
  private static String QUOTE_AND_WHITESPACE_CHARS = "\"' \t\r\n";
  private static String stripSurroundingQuotesAndWhitespace(String str) {
    StringBuilder sb = new StringBuilder(str);
    while(sb.length()>0 && QUOTE_AND_WHITESPACE_CHARS.indexOf(sb.charAt(0))>=0) {
      sb.deleteCharAt(0);
    }
    while(sb.length()>0 && QUOTE_AND_WHITESPACE_CHARS.indexOf(sb.charAt(sb.length()-1))>=0) {
      sb.deleteCharAt(sb.length()-1);
    }
    return sb.toString();
  }
  /**
   * Check the response after we've opened the connection, and before the
   * user begins to read the response data.
   */
  InputStream collectResponses(URL url, InputStream in, Headers headers) throws IOException {
    boolean isDownload = false;
    String filename = null;
    String disposition = headers.get("content-disposition", "");
    for(String dispositionStr : StringUtils.split(disposition, ';')) {
      dispositionStr = dispositionStr.trim();
      List<String> dispositionFields = StringUtils.splitIntoList(dispositionStr, '=');
      // Each ';' part is split on '='; a value that itself contains '=' is rejoined, so
      // filename=a=b.pdf gives "a=b.pdf".
      if(dispositionFields.size()>=1) {
        String fieldName = stripSurroundingQuotesAndWhitespace(dispositionFields.get(0));
        dispositionFields = dispositionFields.subList(1, dispositionFields.size());
        String fieldValue = dispositionFields.size()==0 ? null : stripSurroundingQuotesAndWhitespace(StringUtils.join(dispositionFields, "="));
        if(fieldName.equalsIgnoreCase("attachment")) {
          // e.g. "attachment;filename=12345.pdf"
          isDownload = true;
        } else if(fieldName.equalsIgnoreCase("name") && fieldValue != null && fieldValue.equalsIgnoreCase("attachment")) {
          // e.g., "Content-Disposition: form-data; name=Attachment; filename=12345.pdf"
          isDownload = true;
        } else if(fieldName.equalsIgnoreCase("filename")) {
          filename = stripSurroundingQuotesAndWhitespace(fieldValue);
        }
      }
    }
    // if no filename was given, use the last part of the URL path
    if(filename==null) {
      filename = url.getPath();
      int slashIdx = filename.lastIndexOf('/');
      if(slashIdx>=0) {
        filename = filename.substring(slashIdx+1);
      }
    }

    // check for any collectors that would like to log this response/download
      ArrayList<HttpCollectionListener> collections  = new ArrayList<>();
      for (HttpCollectionListener collectionListener : this.moneybot.collectionListeners) {
        for (HttpCollectorSpec spec : collectionListener.getCollectionSpecs()) {
          // A listener is added at most once, at its first matching spec.
          if (spec.matchesResponse(url, headers, isDownload)) {
            collections.add(collectionListener);
            break;
          }
        }
      }
      // The default download handler is only used for attachments that no listener claimed.
      if(collections.size()<=0 && isDownload) {
        HttpCollectionListener fallbackHandler = this.moneybot.defaultDownloadHandler;
        if(fallbackHandler!=null)
          collections.add(fallbackHandler);
      }
      if(collections.size()>0) {
        HttpCollector collector = new HttpCollector(collections);
        in = collector.beginResponseCollection(url, headers, in, isDownload, filename);
      }

    return in;
  }

  void addCookiesToRequestHeadersOriginal(URL url, Headers headers) {
    if( ! COOKIES_ENABLED) {
      return;
    }
    try {
      String userCookies  = StringUtils.join(headers.getAllValues("Cookie"), "; ");
      String userCookies2 = StringUtils.join(headers.getAllValues("Cookie2"), "; ");

      CookieHandler cookieHandler = CookieHandler.getDefault();
      Map<String, List<String>> cookieHeaders = cookieHandler.get(url.toURI(), headers.copyToMap());
      if(isDebuggableURL(url)) {
        System.err.println("OUT<<< adding cookies to "+url
			      +"\n  new: "+cookieHeaders
			      +"\n  existing: "+headers.copyToMap()
			      +"\n-----------------");
      }
      //we need to merge the collections of cookies
      for(String headerName : cookieHeaders.keySet()) {
        List<String> headerValues = cookieHeaders.get(headerName);
        if(headerValues.size()>0)
          headers.set(headerName, StringUtils.join(headerValues, "; "));
      }
      if(userCookies.length()>0) {
        //now we need to rejoin the user cookies into the headers
        List<String> newCookies = headers.getAllValues("Cookie");
        if(newCookies.size()==0) {
          headers.set("Cookie", userCookies);
        }else{
          headers.set("Cookie", StringUtils.join(newCookies, "; ")+"; "+userCookies);
        }
      }
      if(userCookies2.length()>0) {
        //now we need to rejoin the user cookies into the headers
        List<String> newCookies = headers.getAllValues("Cookie2");
        if(newCookies.size()==0) {
          headers.set("Cookie2", userCookies2);
        }else{
          headers.set("Cookie2", StringUtils.join(newCookies, "; ")+"; "+userCookies2);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }
  }

	private boolean isDebuggableURL(URL url) {
		return url.getHost().toLowerCase().endsWith("hsbc.co.uk");
	}

	private void extractCookiesFromHeaders(URL url, Headers headers) {
	  if( ! COOKIES_ENABLED) {
	    return;
	  }

    try {
      URI uri = urlToURI(url);
      CookieHandler cookieHandler = CookieHandler.getDefault();
      if(uri!=null && cookieHandler!=null) {
        cookieHandler.put(uri, headers.copyToMap());
      }
    }catch(IOException e){
      e.printStackTrace();
    }
	}

  private boolean shouldEchoStream(Headers responseHeaders) {
    if(!MoneybotURLStreamHandlerFactory.LOG.isEnabled()) return false;

    String mimeType = responseHeaders.get("content-type","");
    if(mimeType.startsWith("text/")) {
      return true;
    }
    if(mimeType.startsWith("application/json")) {
      return true;
    }
    return false;
  } 
  
  private OutputStream writeRequest(OutputStream out, URL url, String method, Headers requestHeaders, ByteArrayOutputStream postDataOut, File hdrLogFile) throws IOException {
    String file = url.getFile();
    if(file==null || file.trim().length()<=0) file="/";

    //send the request line
    StringBuilder msg = new StringBuilder();
    msg.append(method).append(" ").append(file).append(" HTTP/").append(HTTP_PROTO_VERSION).append("\r\n");

    byte[] postData = null;
    // A POST with no written body still sends Content-Length: 0. A GET without a body also gets
    // Content-Length: 0, because the header is always replaced.
    if(method.equalsIgnoreCase("POST") || (postDataOut!=null && postDataOut.size()>0)) {
      //we expect variables to post
      postData = postDataOut != null ? postDataOut.toByteArray() : new byte[0];
    }

    //replace the content length with one based on the actual length of the data
    int contentLength = postData==null ? 0 : postData.length;
    requestHeaders.put("Content-Length", String.valueOf(contentLength));
    // "Connection: close" means the server ends the response by closing the socket, so each
    // request uses a new connection.
    requestHeaders.put("Connection", "close");

    List<Header> sortedHeaders = new ArrayList<>(requestHeaders);
    // Headers are written in the order given by the shared comparator, not in insertion order.
    sortedHeaders.sort(MoneybotURLStreamHandlerFactory.headerComparator);
    // write the request headers
    for(Header hdr : sortedHeaders) {
      msg.append(hdr.name).append(": ").append(hdr.value).append("\r\n");
    }
    msg.append("\r\n");

    byte[] headerBytes = msg.toString().getBytes("UTF8");
    if(shouldEchoStream(requestHeaders)) {
      out = new EchoOutputStream(out);
    }else if(MoneybotURLStreamHandlerFactory.LOG.isEnabled()){
      System.err.println("Sending https request:");
      System.err.write(headerBytes);
      System.err.println("---end headers");
    }

    out.write(headerBytes);
    if(postData!=null) {
      out.write(postData);
    }
    out.flush();
    if(hdrLogFile!=null) {
      try (OutputStream hdrOut = new FileOutputStream(hdrLogFile)){
        hdrOut.write(headerBytes);
      }catch(Throwable t) {
        t.printStackTrace();
      }
    }
    return out;    
  }
  private int reqLogCount = -1;

  /**
   * Idempotent while connected; each new connection raises reqLogCount so debug log files for
   * redirect hops do not overwrite each other.
   */
  synchronized void connect() throws IOException {
    if (connected) {return;}
    begunResponse = false;
    reqLogCount++;
    this.logPath = moneybot.getDebugLogPath(mainConnection);

    MoneybotURLStreamHandlerFactory.LOG.log(()->"connecting to: "+url+" with method: "+ method+" proxy: "+this.proxy);

    try {
      Socket socket = getConnection();
      out = socket.getOutputStream();
      in = socket.getInputStream();
      this.socket = socket;
      this.connected = true;
    } catch(Exception e) {
      // Non-IO failures, such as a ClassCastException from a non-inet proxy address, are wrapped
      // so callers only deal with IOException.
      if(e instanceof IOException) {
        throw (IOException)e;
      }else{
        throw new IOException(e);
      }
    }
  }

  /**
   * The socket is closed first; closing the streams afterwards may also report errors, which are
   * only printed.
   */
  public void disconnect() {
    if(this.socket != null && !this.socket.isClosed()) {
      try {
        this.socket.close();
      } catch (IOException e) {
        System.err.println("unable to close socket for https connection: "+e);
      }
    }
    if(this.out != null) {
      try {
        this.out.close();
      } catch (IOException e) {
        System.err.println("unable to close output stream for https connection: "+e);
      }
    }
    if(this.in != null) {
      try {
        this.in.close();
      } catch (IOException e) {
        System.err.println("unable to close input stream for https connection: "+e);
      }
    }
  }
}
