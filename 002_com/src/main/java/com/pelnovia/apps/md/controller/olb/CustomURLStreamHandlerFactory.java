/*
 * Lets java.net.URL open http and https connections through handlers whose connections write
 * HTTP/1.1 requests straight to sockets and parse the responses themselves. A caller sets request
 * properties and may write a body through getOutputStream, which is held in memory. The first call
 * to connect, getInputStream, getResponseCode or a header getter sends the whole request;
 * beginResponse then reads the status line and headers, wraps chunked bodies, and follows
 * redirects by reconnecting. Proxy settings come from the Main controller's preferences when one
 * is given. Every connection made through one factory shares its cookie list, which Set-Cookie
 * headers fill and later requests send back.
 */
package com.pelnovia.apps.md.controller.olb;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class CustomURLStreamHandlerFactory implements URLStreamHandlerFactory 
{

  /* ------------------------------------------------------
   *    DEBUGGING SWITCH -- SET TO TRUE TO ENABLE.
   * ------------------------------------------------------ */
  public static boolean DEBUG = false;
  
  /**
   * A connection may follow at most this many redirects; the next one makes beginResponse throw.
   */
  public static final int MAX_REDIRECTS = 10;
  private static final String HTTP_PROTO_VERSION = "1.1";
  /**
   * Static and not final, so setDefaultAgent changes the User-Agent for every factory's
   * connections created or redirected after the call.
   */
  private static String DEFAULT_AGENT = "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)";

  /**
   * Each constructor sets only one of these two fields; the other stays null.
   */
  private Main main = null;
  private HttpsHelper httpsHelper = null;

  /**
   * Holds MDCookie objects, filled by getCookieHeaders and read by writeCookieHeaders for every
   * connection this factory creates.
   */
  private Vector cookies = new Vector();

  /**
   * Constructor takes the Main controller. Will use this controller
   * to get user preference info, etc.
   */
  public CustomURLStreamHandlerFactory(Main main) {
    this.main = main;
  }

  /**
   * Constructor taking an HttpsHelper directly, for use without a Main controller.
   */
  public CustomURLStreamHandlerFactory(HttpsHelper httpsHelper) {
    this.httpsHelper = httpsHelper;
  }

  private void setDefaultHeaders(URL url, HttpURLConnection conn, int defaultPort) {
    String hostStr = url.getHost();
    int port = url.getPort();
    if (port <= 0) 
      port = defaultPort;
    else if (port != defaultPort)
      hostStr += ":"+port;
    conn.setRequestProperty("Host", hostStr);
    conn.setRequestProperty("User-Agent", DEFAULT_AGENT);
    conn.setRequestProperty("Connection", "close");
    conn.setRequestProperty("Accept", "*/*");
  }

  public static void setDefaultAgent(String agentInfo) {
    DEFAULT_AGENT = agentInfo;
  }

  /**
   * Joins every stored cookie that canSendTo the URL into one "Cookie:" line separated by "; "; no
   * line is written when none match.
   */
  private void writeCookieHeaders(URL url, StringBuffer out) throws IOException {
    StringBuffer cookieStr = new StringBuffer();
    for (int i=0; i<cookies.size(); i++) {
      MDCookie cookie = (MDCookie)cookies.elementAt(i);
      if (cookie.canSendTo(url)) {
        if (cookieStr.length()>0)
          cookieStr.append("; ");
        cookieStr.append(cookie.toClientHeaderValue());
      }
    }
    if (cookieStr.length()>0) {
      out.append("Cookie: ").append(cookieStr).append("\r\n");
    }
  }

  /**
   * Stores a parsed Set-Cookie only if it could be sent back to the same URL. Any stored cookie it
   * overrides is removed first, so the newer value wins. A cookie that fails to parse is logged
   * and skipped without stopping the loop.
   */
  private void getCookieHeaders(URL url, Headers headers) {
    for(Header hdr : headers) {
      if (hdr.name.equalsIgnoreCase("Set-Cookie")) {
        try {
          MDCookie cookie = new MDCookie(url, hdr.value);
          if (!cookie.canSendTo(url))
            continue;
          for (int i = 0; i < cookies.size(); i++) {
            MDCookie oldCookie = (MDCookie)cookies.elementAt(i);
            if (cookie.overrides(oldCookie))
              cookies.removeElement(oldCookie);
          }
          cookies.addElement(cookie);
        } catch (Exception e) {
          System.err.println("Error setting cookie: "+e);
        }
      }
    }
  }

  /**
   * Protocol matching ignores case; returning null for other protocols lets URL use its built-in
   * handler for them.
   */
  public URLStreamHandler createURLStreamHandler(String protocol) {

    if(protocol.toUpperCase().equals("HTTP")) {

      return new HttpURLConnectionHandler();

    } else if(protocol.toUpperCase().equals("HTTPS")) {

      return new HttpsURLConnectionHandler();

    }

    return null;

  }

  private class Header {

    String name;
    String value;

    Header(String name, String value) {

      this.name = name;
      this.value = value;

    }

  }

  /**
   * Header table that keeps insertion order, so request headers are written in the order they were
   * first set; name lookups ignore case.
   */
  private class Headers extends ArrayList<Header> {

    public String get(String headerName) {

      Header hdr = getHeaderWithName(headerName);

      return hdr == null ? null : hdr.value;

    }
    
    // returns null if no match
    public Header getHeaderWithName(String headerName) {

      for(Header hdr : this) {

        if(hdr.name.equalsIgnoreCase(headerName))
          return hdr;

      }

      return null;

    }

    // if val is null then the Header with name will be removed
    public void put(String name, String value) {

      if (name==null) 
        return;
      
      // Set-Cookie entries are never replaced, so several cookies from one response all stay in
      // the table.
      boolean additive = name.equalsIgnoreCase("set-cookie");
      
      if (!additive) {
      	
      	Header hdr;

        // Removes every existing entry with this name before adding, except that an existing
        // "cookie" entry gets the new value appended after a comma and the method returns without
        // adding.
        while((hdr = getHeaderWithName(name)) != null) {
          boolean appendInsteadOfReplace = hdr.name.equalsIgnoreCase("cookie");
          if(appendInsteadOfReplace) {
            hdr.value = hdr.value+","+value;
            return;
          }
          remove(hdr);
        }
        
      }

      // A null value therefore only deletes, which is how a redirect drops Content-Length.
      if(value != null)
        add(new Header(name, value));

    }

  }

  private class HttpsURLConnectionHandler extends URLStreamHandler {

    public URLConnection openConnection(URL url) {

      return new HttpsURLConnectionImpl(url);

    }

  }

  private class HttpURLConnectionHandler extends URLStreamHandler {

    public URLConnection openConnection(URL url) {

      return new HttpURLConnectionImpl(url);

    }

  }

  private class HttpURLConnectionImpl extends HttpURLConnection {

    /**
     * Counts redirects followed by this connection, checked against MAX_REDIRECTS.
     */
    private int redirections = 0;

    private Socket socket;

    private DataInputStream in;
    private OutputStream out;

    private ByteArrayOutputStream bos = null;

    private Headers headers;
    private Headers requestHeaders;
    private boolean begunResponse = false;
    private String proxyHost = null;
    private String proxyAuth = null;
    private int proxyPort = 80; 

    public HttpURLConnectionImpl(URL url) {
      super(url);
      if (main!=null) {
      	// check for proxy preferences 
      	UserPreferences prefs = main.getPreferences();
        proxyAuth = null;
      	if (prefs.getBoolSetting("net.use_proxy", false)) {
      		proxyHost = prefs.getSetting("net.proxy_host", "127.0.0.1");
      		proxyPort = prefs.getIntSetting("net.proxy_port", 80);
      		if (prefs.getBoolSetting("net.auth_proxy", false)) {
      			String proxyUser = prefs.getSetting("net.proxy_user", ""); 
      			String proxyPass = prefs.getSetting("net.proxy_pass", "");
      			// Basic proxy credentials, "user:pass" encoded once here and sent on every request
      			// line through the proxy.
      			proxyAuth = StringUtils.base64Encode(proxyUser+":"+proxyPass);
      		}
      	}
      }
      headers = new Headers();
      requestHeaders = new Headers();
      // Request headers are seeded at construction, so later setRequestProperty calls override
      // Host, User-Agent, Connection or Accept.
      setDefaultHeaders(url, this, getDefaultPort());
    }
    
    public boolean usingProxy() {
    	return proxyHost!=null; 
    }
    
    protected int getDefaultPort() {
      return 80;
    }

    /**
     * Routes through Headers.put, so a repeated name replaces the earlier value and a null value
     * removes it.
     */
    public void setRequestProperty(String property, String val) {

      requestHeaders.put(property, val);

    }

    public synchronized void connect() throws IOException {

      if(connected)
        return;

      // Marking connected first means repeated calls, including the nested ones from
      // getContentType and getHeaderField, return early.
      connected = true;
      begunResponse = false;
      if (DEBUG) System.err.println("connecting to: "+url+" with method: "+method);

      // The proxy check comes first, so with a proxy even an https URL reached by redirect is sent
      // to the proxy as a plain request.
      if (usingProxy())
      	socket = new Socket(proxyHost, proxyPort);
      else if (url.getProtocol().equalsIgnoreCase("https")) {
        // a redirect to https connects over TLS to the https port, checking the host as
        // HttpsURLConnectionImpl does
        SSLSocket sslSocket = (SSLSocket)SSLSocketFactory.getDefault().createSocket(url.getHost(), url.getPort()==-1 ? 443 : url.getPort());
        SSLParameters sslParams = sslSocket.getSSLParameters();
        sslParams.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(sslParams);
        socket = sslSocket;
      } else
      	socket = new Socket(url.getHost(), url.getPort()==-1 ? getDefaultPort() : url.getPort());
      
      // Read timeout in milliseconds: five minutes while debugging, three minutes otherwise.
      if (DEBUG)
        socket.setSoTimeout(300000);
      else
        socket.setSoTimeout(180000);
      in = new DataInputStream(DEBUG?new EchoInputStream(socket.getInputStream()):socket.getInputStream());
      out = socket.getOutputStream();
      if (DEBUG) out = new EchoOutputStream(out);

      StringBuffer msg = new StringBuffer();
      
      if (this.usingProxy()) {
      	
      	// Through a proxy the request line carries the absolute URL rather than just the path.
      	msg.append(method).append(" ").append(url)
      	   .append(" HTTP/").append(HTTP_PROTO_VERSION).append("\r\n");
      	if (proxyAuth!=null)
          msg.append("Proxy-Authorization: Basic ").append(proxyAuth).append("\r\n");
      	
      } else {
      	
      	String file = url.getFile();

      	if(file == null || file.trim().length() <= 0)
          file = "/";

      	msg.append(method).append(" ").append(file)
      	   .append(" HTTP/").append(HTTP_PROTO_VERSION).append("\r\n");

      }

      byte[] postData = null;

      // A body is sent for any POST or whenever bytes were written through getOutputStream; a POST
      // with nothing written sends Content-Length: 0.
      if (method.equals("POST") || (bos != null && bos.size() > 0)) {

        postData = bos != null ? bos.toByteArray() : new byte[0];

        requestHeaders.put("Content-Length", String.valueOf(postData.length));

      }

      for(Header hdr : requestHeaders) {
        msg.append(hdr.name).append(": ").append(hdr.value).append("\r\n");
      }
      // Cookies are appended after the caller's headers and before the blank line that ends the
      // header block.
      writeCookieHeaders(url, msg);

      msg.append("\r\n");

      // Headers and body go out in one pass, so the body must be written to getOutputStream before
      // anything triggers connect.
      out.write(msg.toString().getBytes("UTF8"));

      if(postData != null)
        out.write(postData);

      out.flush();

    }

    /**
     * Reads status and headers once per connection; the begunResponse flag makes repeated getter
     * calls cheap.
     */
    private synchronized void beginResponse() throws IOException {
      
    	if (begunResponse)
        return;

      begunResponse = true;
      boolean gotResponseHeaders = false;
      
      while (!gotResponseHeaders) {

        String statusLine = in.readLine();     // HTTP/1.1 200 OK
        
        // Blank lines before the status line are skipped, and end of stream at that point becomes
        // an IOException.
        while(statusLine != null && statusLine.trim().length() <= 0)
          statusLine = in.readLine();

        if(statusLine == null)
          throw new IOException("Connection dropped by server");

        statusLine = statusLine.trim();

        String protocol = "";
        responseCode = -1;
        responseMessage = "";

        // Needs two spaces: "HTTP/1.1 200 OK" gives protocol "HTTP/1.1", code 200 and message
        // "OK", while a status line with no text after the code throws.
        int idx = statusLine.indexOf(' ');

        if(idx < 0)
          throw new IOException("Invalid HTTP response: "+statusLine);

        protocol = statusLine.substring(0, idx);

        int startIdx = idx+1;
        idx = statusLine.indexOf(' ', startIdx);

        if(idx < 0)
          throw new IOException("Invalid HTTP response: "+statusLine);

        responseCode = Integer.parseInt(statusLine.substring(startIdx, idx).trim());
        startIdx = idx+1;
        responseMessage = statusLine.substring(startIdx);

        // read the headers
        while (true) {
          String inp = in.readLine();
          if(inp == null)
            throw new IOException("Unexpected end of HTTP headers");
          if(inp.equals("")) {
            getCookieHeaders(url, headers);
            // A 100 Continue status sends the loop back to read the next status line and header
            // block.
            gotResponseHeaders = (responseCode!=100);
            break; // last header
          }
          // Splits at the first colon, lower-cases and trims the name: "Content-Type: text/html"
          // is stored as content-type = "text/html". A line without a colon is kept as a name with
          // an empty value.
          int colIdx = inp.indexOf(":");
          if (colIdx >= 0) {
            String key = inp.substring(0, inp.indexOf(":"));
            String val = inp.substring(inp.indexOf(":")+1);
            headers.put(key.trim().toLowerCase(), val.trim());
          } else {
            headers.put(inp.trim(), "");
          }
        }

      }
      
      // if the transfer encoding is chunked, wrap in a chunked stream
      String xferEncoding = headers.get("transfer-encoding");
      // The chunked wrapper is applied only after all headers are read, so the caller's stream
      // yields decoded body bytes.
      if (xferEncoding!=null && xferEncoding.equalsIgnoreCase("chunked")) {
        in = new DataInputStream(new ChunkedInputStream(in));
      }

      String locationHeader = headers.get("location");
      // Follows only 3xx statuses that carry a Location, and only while HttpURLConnection's shared
      // follow-redirects flag is on.
      if (this.getFollowRedirects() &&
          (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) &&
          (locationHeader != null))
      {
        URL newURL = new URL(url, headers.get("location"));
        if (DEBUG) System.err.println("asked to redirect from "+url+" to "+newURL+" based on header: "+headers.get("location"));
        if (newURL.toString().equals(url.toString()))
          throw new IOException("Redirected to the same URL! "+newURL);
        url = newURL; 
        // always drop any POST body and revert to GET on a redirect
        method = "GET";
        bos = null;
        requestHeaders.put("Content-Length", null);
        // The count grows before the check, so the eleventh redirect throws.
        redirections++;
        if (redirections>MAX_REDIRECTS)
          throw new IOException("Too many URL redirections ("+redirections+")");
        responseCode = HttpURLConnection.HTTP_RESET;
        responseMessage = "";
        headers.clear();

        // Refreshes Host for the new URL, then clears both flags so the recursive connect opens a
        // fresh socket and the recursive beginResponse reads the new reply.
        setDefaultHeaders(url, this, getDefaultPort());
        connected=false;
        begunResponse=false;

        connect();
        beginResponse();
      }

    }

    public int getResponseCode() throws IOException {
      connect();
      beginResponse();
      return responseCode;
    }

    public String getResponseMessage() throws IOException {
      connect();
      beginResponse();
      return responseMessage;
    }

    public String getHeaderField(String key) {
      try {
        connect();
        beginResponse();
      } catch (Exception e) {
      	return null;
      }
      String val = headers.get(key);
      return val;
    }

    /**
     * Calls connect and beginResponse before getHeaderField, which calls them again; the flags
     * make that second call return at once. Falls back to "text/html" when the response has no
     * content-type.
     */
    public String getContentType() {
      try {
        connect();
        beginResponse();
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
      String val = getHeaderField("content-type");
      if (val==null) return "text/html";
      return val;
    }

    /**
     * Returns an in-memory buffer and turns a GET into POST; other methods are kept, and the bytes
     * are sent by connect.
     */
    public synchronized OutputStream getOutputStream() throws IOException {
      if(bos == null)
        bos = new ByteArrayOutputStream();
      if("GET".equals(method))
        method = "POST"; // change to POST if not already
      return bos;
    }

    public synchronized InputStream getInputStream() throws IOException {
      connect();
      beginResponse();
      return in;
    }

    /**
     * If connect never ran the socket is null, and the resulting exception is swallowed like any
     * close failure.
     */
    public void disconnect() {
      try {
        socket.close();
      } catch (Exception e) {
      }
    }

  }


  /**
   * Debug tap that copies each byte read to standard error, printing '?' for bytes outside 32–128
   * other than CR and LF. Only read() is overridden, so InputStream's default array reads pass
   * through it byte by byte.
   */
  private class EchoInputStream extends InputStream {
    private InputStream in;
    EchoInputStream(InputStream in) {
      this.in = in;
    }
    public int read() throws IOException {
      int b = in.read();
      if (b>=0) {
        if ((b>=32&&b<=128) || b==10 || b==13)
          System.err.write(b);
        else System.err.write('?');
      }
      return b;
    }
    public void close() throws IOException {
      in.close();
    }
  }


  /**
   * Debug tap for the request side; single-byte writes are filtered like EchoInputStream, while
   * array writes are echoed unchanged.
   */
  private class EchoOutputStream extends OutputStream {
    private OutputStream out;
    EchoOutputStream(OutputStream out) {
      this.out = out;
    }
    public void write(int b) throws IOException {
      out.write(b);
      if ((b>=32&&b<=128) || b==10 || b==13)
        System.err.write(b);
      else System.err.write('?');
    }
    public void write(byte[] b) throws IOException {
      out.write(b);
      System.err.write(b);
    }
    public void write(byte[] b, int offset, int len) throws IOException {
      out.write(b, offset, len);
      System.err.write(b, offset, len);
    }
    public void close() throws IOException {
      out.close();
    }
    public void flush() throws IOException {
      super.flush();
      out.flush();
    }
  }


  /**
   * HTTPS counterpart. With the proxy preference on, it tunnels to the target host through the
   * proxy with CONNECT.
   */
  private class HttpsURLConnectionImpl extends HttpURLConnection {

    private int redirections = 0;


    private Socket sslSocket;

    private DataInputStream in;
    private OutputStream out;

    private ByteArrayOutputStream bos = null;

    private Headers requestHeaders;
    private Headers headers;

    private File certFile; //cert file

    private boolean begunResponse = false;
    /**
     * Set only when a Main controller is given and its preferences enable the proxy, so connect
     * can read main's preferences whenever this is true.
     */
    private boolean usingProxy = false;


    protected int getDefaultPort() {
      return 443;
    }

    public HttpsURLConnectionImpl(URL url) {
      super(url);
      if (main!=null) {
      	UserPreferences prefs = main.getPreferences();
        usingProxy = prefs.getBoolSetting("net.use_proxy", false);
        // Turning on Main's debug flag sets the factory's static DEBUG, affecting every connection
        // created afterwards.
        if (Main.DEBUG)
          CustomURLStreamHandlerFactory.DEBUG = true;
      }
      headers = new Headers();
      requestHeaders = new Headers();
      setDefaultHeaders(url, this, getDefaultPort());
    }
    
    public void setRequestProperty(String property, String val) {

      requestHeaders.put(property, val);

    }

    public boolean usingProxy() {
    	return usingProxy; 
    }

    public synchronized void connect() throws IOException {

      if(connected)
        return;

      if (DEBUG) System.err.println("connecting to: "+url+" with method: "+method);

      try {

        // A helper passed to the constructor takes priority over the one from Main; with neither,
        // the default SSL socket factory is used.
        HttpsHelper helper = httpsHelper;
        if (helper==null) helper = (main==null?null:main.getHttpsHelper());

        sslSocket = null;
        int port = url.getPort();
        if (port<=0) port=getDefaultPort();

        Socket tunnel = null;
        if (usingProxy) {
          // through the proxy: ask it to CONNECT to the host, then run TLS over that tunnel
          UserPreferences prefs = main.getPreferences();
          // The proxy host and port are re-read from preferences on each connect, with the same
          // defaults as the HTTP handler.
          tunnel = new Socket(prefs.getSetting("net.proxy_host", "127.0.0.1"), prefs.getIntSetting("net.proxy_port", 80));
          String hostPort = url.getHost()+":"+port;
          StringBuffer connectMsg = new StringBuffer("CONNECT "+hostPort+" HTTP/"+HTTP_PROTO_VERSION+"\r\nHost: "+hostPort+"\r\n");
          if (prefs.getBoolSetting("net.auth_proxy", false))
            connectMsg.append("Proxy-Authorization: Basic ").append(java.util.Base64.getEncoder().encodeToString(
                (prefs.getSetting("net.proxy_user", "")+":"+prefs.getSetting("net.proxy_pass", "")).getBytes("UTF8"))).append("\r\n");
          tunnel.getOutputStream().write(connectMsg.append("\r\n").toString().getBytes("UTF8"));
          tunnel.getOutputStream().flush();
          // the status line, then the proxy's headers up to the blank line before the tunnel
          DataInputStream tunnelIn = new DataInputStream(tunnel.getInputStream());
          String statusLine = tunnelIn.readLine();
          // Reads and discards proxy response lines until the empty line, so the tunnel starts
          // right after the proxy's headers.
          for (String line = statusLine; line!=null && line.length()>0; line = tunnelIn.readLine()) ;
          // Splits on runs of spaces and requires the second field to be exactly "200": "HTTP/1.1
          // 200 Connection established" passes, while a 407 reply closes the socket and throws.
          String[] status = (statusLine==null ? "" : statusLine.trim()).split(" +");
          if (status.length<2 || !status[1].equals("200")) {
            tunnel.close();
            throw new IOException("Unable to tunnel through proxy: "+statusLine);
          }
        }

        if (helper==null) {
          // Over a tunnel, TLS is layered on the existing socket with autoClose true, so closing
          // the TLS socket also closes the tunnel; HTTPS endpoint identification makes the
          // handshake check the host name.
          SSLSocket defaultSocket = (SSLSocket)(tunnel==null ? SSLSocketFactory.getDefault().createSocket(url.getHost(), port)
              : ((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(tunnel, url.getHost(), port, true));
          SSLParameters sslParams = defaultSocket.getSSLParameters();
          sslParams.setEndpointIdentificationAlgorithm("HTTPS");
          defaultSocket.setSSLParameters(sslParams);
          sslSocket = defaultSocket;
        } else {
          sslSocket = tunnel==null ? helper.getSSLSocket(url.getHost(), port) : helper.getSSLSocket(url.getHost(), port, tunnel);
        }

        // Read timeout of ten minutes, longer than the plain HTTP handler's.
        sslSocket.setSoTimeout(600000);

        in = new DataInputStream(DEBUG?new EchoInputStream(sslSocket.getInputStream()):sslSocket.getInputStream());
        out = sslSocket.getOutputStream();
        if (DEBUG) out = new EchoOutputStream(out);     

        // Set only once the socket and streams exist, so an exception before this point leaves a
        // later connect free to retry.
        connected = true;
        
        String file = url.getFile();

        if(file == null || file.trim().length() <= 0)
          file = "/";

        StringBuffer msg = new StringBuffer();
        msg.append(method).append(" ").append(file).append(" HTTP/").append(HTTP_PROTO_VERSION).append("\r\n");

        byte[] postData = null;

        // Same body rule as the plain handler; POSTs also re-pin Connection: close in case a
        // caller changed it.
        if (this.method.equals("POST") || (bos != null && bos.size() > 0)) {

          postData = bos != null ? bos.toByteArray() : new byte[0];

          requestHeaders.put("Content-Length", String.valueOf(postData.length));
          requestHeaders.put("Connection", "close");

        }

        for(Header hdr : requestHeaders)
          msg.append(hdr.name).append(": ").append(hdr.value).append("\r\n");
        writeCookieHeaders(url, msg);

        msg.append("\r\n");

        out.write(msg.toString().getBytes("UTF8"));

        if(postData != null)
          out.write(postData);

        out.flush();

      } catch (Exception e) {

        // Exceptions from the helper or socket layer that are not IOExceptions are rewrapped, so
        // callers only ever see IOException.
        if (e instanceof IOException)
          throw (IOException) e;
        else throw new IOException(String.valueOf(e));

      }

    }

    private synchronized void beginResponse() throws IOException {
      if (begunResponse)
        return;
      begunResponse = true;
      boolean gotResponseHeaders = false;
      while (!gotResponseHeaders) {
        // Clearing at the start of each pass keeps only the final response's headers, dropping any
        // from a 100 Continue.
        headers.clear();

        String statusLine = in.readLine();     // HTTP/1.1 200 OK
        while(statusLine != null && statusLine.trim().length() <= 0) {
          statusLine = in.readLine();
        }

        if(statusLine == null)
          throw new IOException("Connection dropped by server");

        statusLine = statusLine.trim();

        responseCode = -1;
        responseMessage = "";

        // fields are 0-based
        String protocol = StringUtils.fieldIndex(statusLine, ' ', 0);
        String responseCodeStr = StringUtils.fieldIndex(statusLine, ' ', 1); 
        // Rejects the status line unless the first field is non-empty and the second is an
        // integer; the third field becomes the response message.
        if(protocol.length() <= 0 || !StringUtils.isInteger(responseCodeStr))
          throw new IOException("Invalid HTTP response: "+statusLine);
        responseCode = Integer.parseInt(responseCodeStr);
        responseMessage = StringUtils.fieldIndex(statusLine, ' ', 2);

        // read the headers
        while (true) {
          String inp = in.readLine();
          if(inp == null)
            throw new IOException("Unexpected end of HTTP headers");
          if(inp.equals("")) {
            getCookieHeaders(url, headers);
            gotResponseHeaders = (responseCode!=100);
            break; // last header
          }
          int colIdx = inp.indexOf(":");
          if (colIdx >= 0) {
            String key = inp.substring(0, inp.indexOf(":"));
            String val = inp.substring(inp.indexOf(":")+1);
            headers.put(key.trim().toLowerCase(), val.trim());
          } else {
            headers.put(inp.trim(), "");
          }
        }
      }

      //check if the transer encoding is chunked, wrap in a chunked stream
      String xferEncoding = headers.get("transfer-encoding");
      if(xferEncoding != null && xferEncoding.equalsIgnoreCase("chunked"))
        in = new DataInputStream(new ChunkedInputStream(in));

      String locationHeader = headers.get("location");
      if (getFollowRedirects() &&
          (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) &&
          (locationHeader != null))
      {

        // Same redirect handling as the plain handler: resolve, reject a self-redirect, switch to
        // GET with no body, count, then reconnect recursively.
        URL newURL = new URL(url, locationHeader);
        if (DEBUG) System.err.println("asked to redirect from "+url+" to "+newURL+" based on header: "+headers.get("location"));
        if (newURL.toString().equals(url.toString()))
          throw new IOException("Redirected to the same URL! "+newURL);
        this.url = newURL; 
        // always drop any POST body and revert to GET on a redirect
        method = "GET";
        bos = null;
        requestHeaders.put("Content-Length", null);
        redirections++;
        if (redirections>MAX_REDIRECTS)
          throw new IOException("Too many URL redirections ("+redirections+")");
        responseCode = HttpURLConnection.HTTP_RESET;
        responseMessage = "";
        headers.clear();

        setDefaultHeaders(url, this, getDefaultPort());
        connected=false;
        begunResponse=false;
        connect();
        beginResponse();


      }

    }

    public int getResponseCode() throws IOException {
      connect();
      beginResponse();
      return responseCode;
    }

    public String getResponseMessage() throws IOException {
      connect();
      beginResponse();
      return responseMessage;
    }

    /**
     * Unlike the plain handler, a failure here is printed and the lookup still runs on whatever
     * headers are stored, often returning null.
     */
    public String getHeaderField(String key) {
      try {
        connect();
        beginResponse();
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
      String val = headers.get(key);
      return val;
    }

    public String getContentType() {
      try {
        connect();
        beginResponse();
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
      String val = getHeaderField("content-type");
      if (val==null) return "text/html";
      return val;
    }

    public synchronized OutputStream getOutputStream() throws IOException {

      if(bos == null)
        bos = new ByteArrayOutputStream();

      if("GET".equals(method))
        method = "POST"; // change to POST, if not already

      return bos;

    }

    public synchronized InputStream getInputStream() throws IOException {

      connect();
      beginResponse();

      return in;

    }

    /**
     * Closing the TLS socket also closes a proxy tunnel beneath it, since that socket was created
     * with autoClose.
     */
    public void disconnect() {

      try {
        sslSocket.close();
      } catch (Exception e) {}

    }

  }

}
