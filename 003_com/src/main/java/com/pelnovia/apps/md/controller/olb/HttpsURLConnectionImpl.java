/*
 * Implements an HTTPS connection over a raw TLS socket, tunnelling through an HTTP proxy with
 * CONNECT when one is set, and hands request writing and response parsing to the
 * MoneybotURLStreamHandlerFactory. connect() only opens the verified socket. The request is sent
 * lazily by beginResponse(), which the response accessors call; it adds default headers, writes
 * the request with any body buffered from getOutputStream, reads the status and headers, and
 * follows redirects by reconnecting. The response stream is then layered with chunked decoding,
 * gzip, echoing, optional file logging and the factory's collector. A request body must therefore
 * be written before any response accessor is called.
 */
package com.pelnovia.apps.md.controller.olb;

import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * @internal
 * Performs HTTP/1.1 request/response handling, which is customized for
 * SSL/HTTPS requests/responses made through the MoneybotURLStreamHandlerFactory.
 */
class HttpsURLConnectionImpl extends HttpsURLConnection {
  /**
   * Factory that supplies default headers, writes the request, parses response headers and wraps
   * the response stream.
   */
  private MoneybotURLStreamHandlerFactory moneybot;
  private SSLSocket sslSocket=null;
  private InputStream in;
  private OutputStream out;
  /**
   * Request body buffered by getOutputStream and handed to writeRequest when the response begins;
   * set to null on redirect so the follow-up GET carries no body.
   */
  private ByteArrayOutputStream bos=null;
  /**
   * Redirects followed so far by this connection; beginResponse throws once it passes 16.
   */
  private int redirections=0;
  private Headers responseHeaders;
  private Headers requestHeaders;
  /**
   * Ensures the request is sent and the headers read once per connection; it is reset before a
   * redirect reconnects.
   */
  private boolean begunResponse=false;
  private Proxy proxy=null;  // only set if there's a proxy in use
  private String proxyAuth=null;

  /**
   * Base path for request and response log files; null turns logging off.
   */
  private File logPath;
  
  /**
   * No socket is opened here; connect() or the first response accessor opens it.
   */
  HttpsURLConnectionImpl(URL url, Proxy proxy, MoneybotURLStreamHandlerFactory moneybot) {
    super(url);
    this.moneybot=moneybot;
    this.proxy=proxy;
    responseHeaders=new Headers();
    requestHeaders=new Headers();
  }

  protected int getDefaultPort() { return 443; }
  
  /**
   * Each close failure is printed rather than thrown. The streams may be the wrapped log, echo or
   * decoding streams that beginResponse installed.
   */
  @Override
  public void disconnect() {
    // close the socket
    if(sslSocket!=null && sslSocket.isClosed()==false) {
      try { sslSocket.close(); }
      catch (IOException ex) { System.err.println("unable to close socket for https connection: "+ex); }
    }
    
    // close the streams
    if(out!=null) {
      try { out.close(); }
      catch (IOException ex) { System.err.println("unable to close output stream for https connection: "+ex); }
    }
    if(in!=null) {
      try { in.close(); }
      catch (IOException ex) { System.err.println("unable to close input stream for https connection: "+ex); }
    }

  }

  /**
   * Only HTTP proxies are tunnelled; any other proxy type makes connect() go to the host directly.
   */
  @Override
  public boolean usingProxy() { return proxy!=null && proxy.type()==Proxy.Type.HTTP; }

  @Override
  public String getCipherSuite() {
    // Needs connect() to have set sslSocket first.
    return sslSocket.getSession().getCipherSuite();
  }

  @Override
  public Certificate[] getLocalCertificates() {
    return null;
  }

  @Override
  public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
      return sslSocket.getSession().getPeerCertificates();
  }

  @Override
  public void setRequestProperty(String property, String val) {
    // Request headers reach the server only through the writeRequest call in beginResponse.
    requestHeaders.put(property, val);
  }

  @Override
  public void addRequestProperty(String property, String val) {
    // Adds a further entry instead of going through put, so one name can carry several values.
    requestHeaders.add(new Header(property, val));
  }

  @Override
  public String getRequestProperty(String propertyName) {
    return requestHeaders.get(propertyName);
  }

  /**
   * Starts at -1 so the first connect makes it 0; it numbers the log files, and each redirect
   * reconnect raises it so every hop gets its own files.
   */
  private int reqLogCount=-1;
  
  @Override
  public synchronized void connect() throws IOException {
    // Repeat calls do nothing once connected.
    if(connected) { return; }
    begunResponse=false;
    reqLogCount++;
    if(MoneybotURLStreamHandlerFactory.DEBUG) {
      System.err.println("connecting to: "+url+" with method: "+method);
      // should we dump headers into the request log/thingey, if it exists?
    }

    // open the socket
    try {
      int port=url.getPort();
      if(port<=0) { port=getDefaultPort(); }

      Socket sslSocket;
      if(usingProxy()) {
        // Through an HTTP proxy: ask it to CONNECT to the host, then run TLS over that tunnel.
        InetSocketAddress proxyAddress=(InetSocketAddress)proxy.address();
        // Plain TCP socket to the proxy; TLS is layered on it only after the tunnel is accepted.
        Socket tunnel=new Socket(proxyAddress.getHostString(), proxyAddress.getPort());
        String hostPort=url.getHost()+":"+port;
        // For port 443 this sends "CONNECT host:443 HTTP/1.1" with a matching Host header and a
        // blank line ending the request.
        tunnel.getOutputStream().write(("CONNECT "+hostPort+" HTTP/1.1\r\nHost: "+hostPort+"\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        tunnel.getOutputStream().flush();
        // the status line, then the proxy's headers up to the blank line before the tunnel
        String statusLine=IOUtils.readline(tunnel.getInputStream());
        // Reads past the proxy's headers up to the blank line, so the TLS handshake starts on the
        // tunnelled bytes.
        for(String line=statusLine; line!=null && line.length()>0; line=IOUtils.readline(tunnel.getInputStream())) { }
        // "HTTP/1.1 200 Connection established" splits into "HTTP/1.1", "200", ..., which passes;
        // a null status line gives one empty element and fails.
        String[] status=(statusLine==null ? "" : statusLine.trim()).split(" +");
        if(status.length<2 || !status[1].equals("200")) {
          tunnel.close();
          throw new IOException("Unable to tunnel through proxy "+proxyAddress+": "+statusLine);
        }
        // autoClose is true, so closing the TLS socket also closes the tunnel; host and port are
        // passed for the handshake's host checks.
        sslSocket=((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(tunnel, url.getHost(), port, true);
      } else {
        sslSocket=SSLSocketFactory.getDefault().createSocket(url.getHost(), port);
      }
      // Read timeout of 600000 ms, i.e. ten minutes.
      sslSocket.setSoTimeout(600000);
      
      this.sslSocket=(SSLSocket)sslSocket;
      // verify that the server certificate matches the host name
      SSLParameters sslParams=this.sslSocket.getSSLParameters();
      // Makes the handshake reject a certificate that does not match the host name; it is set
      // before any data is exchanged, since the handshake starts on first I/O.
      sslParams.setEndpointIdentificationAlgorithm("HTTPS");
      this.sslSocket.setSSLParameters(sslParams);
      out=sslSocket.getOutputStream();
      in =sslSocket.getInputStream();
      connected=true;

    } catch(Exception ex) {
      // Non-I/O failures, e.g. a proxy address that is not an InetSocketAddress, are wrapped so
      // callers see only IOException.
      if(ex instanceof IOException) { throw (IOException)ex; }
      throw new IOException(ex);
    }
    
  }

  private synchronized void beginResponse() throws IOException {
    if(begunResponse) { return; }
    if(!connected) { connect(); }
    begunResponse=true;
    
    // setup our headers
    moneybot.setDefaultHeaders(this, getDefaultPort());
    
    // Log files share the name from getLogPath plus reqLogCount, e.g. "-0-req.txt",
    // "-0-response-hdrs.txt", "-0-response-content.txt".
    File logDir=getLogPath();
    File respHdrFile = null;
    if(logDir!=null) {
        // Copies every request byte to the "-req.txt" log as it is written.
        out=new EchoOutputStream(out, new FileOutputStream(new File(logDir.getParentFile(),
                logDir.getName()+"-"+reqLogCount+"-req.txt")));
        respHdrFile = new File(logDir.getParentFile(),
                logDir.getName()+"-"+reqLogCount+"-response-hdrs.txt");
    }
    
    // send the request headers
    out=moneybot.writeRequest(out, getURL(), getRequestMethod(), requestHeaders, bos, null);

    // read the response headers
    MoneybotURLStreamHandlerFactory.HTTPResponse response=
        moneybot.readResponseHeaders(in, url, responseHeaders, respHdrFile);
    // Fills the responseCode and responseMessage fields inherited from HttpURLConnection.
    responseCode=response.responseCode;
    responseMessage=response.responseMessage;
    
    if(MoneybotURLStreamHandlerFactory.DEBUG || MoneybotURLStreamHandlerFactory.DEBUG_STREAM) {
      System.err.println(method+" "+url+" -> "+response.statusLine
          +"\n  reqhdrs:\n"+requestHeaders.getHeadersString("   >>")
          +"\n  resphdrs:\n"+responseHeaders.getHeadersString("   <<")
          );
    }

    String locationHeader=responseHeaders.get("location");
    // Follows 3xx responses that carry a Location header, only when redirects are enabled.
    if(getInstanceFollowRedirects() && (responseCode>=300 && responseCode<400 && locationHeader!=null)) {
      // attempt to redirect
      URL newURL=new URL(url, locationHeader);
      if(MoneybotURLStreamHandlerFactory.DEBUG) {
        System.err.println("asked to redirect from "+url+" to "+newURL
            +" based on header: "+responseHeaders.get("location"));
      }
      // Stops a redirect that would loop on the same URL.
      if(newURL.toString().equals(url.toString())) {
        throw new IOException("Redirected to the same URL! "+newURL);
      }
      //strip off the old content if necessary
      url=newURL;
      
      // The follow-up is a GET without body, so the stale Content-Length is dropped too.
      method="GET";
      bos=null;
      requestHeaders.removeHeaderWithName("Content-Length");
      
      redirections++;
      if(redirections>16) { throw new IOException("Too many URL redirections ("+redirections+")"); }
      // fake a 205 for now
      responseCode=205;
      responseMessage="";
      
      // what happens to the headers we've already read?
      // blank out response headers
      responseHeaders.clear();

      // repeat the process for our redirect to finish off our connection
      moneybot.setDefaultHeaders(this, getDefaultPort());
      
      // reset our streams
      connected=false;
      // Both flags must be cleared, or connect() and beginResponse() would return at once without
      // contacting the new URL.
      begunResponse=false;
      connect();
      beginResponse();
      
    } else {
      // check for chunked data
      if(responseHeaders.get("transfer-encoding", "").equalsIgnoreCase("chunked")) {
        // Chunked framing is removed first because the gzip layer below works on the de-chunked
        // body; dropping the header keeps it from being applied twice.
        in=new ChunkedInputStream(in);
        responseHeaders.removeHeaderWithName("transfer-encoding");
      }
  
      if(responseHeaders.get("content-encoding","").equalsIgnoreCase("gzip")) {
        in=new GZIPInputStream(in);
        responseHeaders.removeHeaderWithName("content-encoding");
      }
  
      // wrap the input with the echoing stream if it's binary input
      if(moneybot.shouldEchoStream(responseHeaders)) {
        in=new EchoInputStream(in);
      }
      
      // wrap the input again if we've been asked to log the response
      if(logDir!=null) {
        // Wraps after decoding, so the content log holds the unchunked, unzipped body.
        in=new EchoInputStream(in, new FileOutputStream(new File(logDir.getParentFile(),
            logDir.getName()+"-"+reqLogCount+"-response-content.txt")));
      }
      
      // wrap the input to collect responses
      in=moneybot.collectResponses(url, in, responseHeaders);
    }

  }

  @Override
  public int getResponseCode() throws IOException {
    // The first call sends the request and reads the headers; later calls return the stored code.
    connect();
    beginResponse();
    return responseCode;
  }

  @Override
  public String getResponseMessage() throws IOException {
    connect();
    beginResponse();
    return responseMessage;
  }

  @Override
  public String getHeaderField(String key) {
    super.getHeaderField(key);
    try {
      connect();
      beginResponse();
    } catch(Exception ex) { return null; }
    return responseHeaders.get(key);
  }

  @Override
  public Map<String,List<String>> getHeaderFields() {
    // A failed request yields an empty map.
    Map<String,List<String>> fields=new HashMap<String,List<String>>();
    try {
      connect();
      beginResponse();
    } catch(Exception ex) { return fields; }
    Iterator<Header> hdrsIter=responseHeaders.iterator();
    while(hdrsIter.hasNext()) {
      Header hdr=hdrsIter.next();
      if(hdr==null) { continue; }
      // A repeated header name lists each of its values.
      fields.computeIfAbsent(hdr.name, k -> new ArrayList<String>()).add(hdr.value);
    }
    return fields;
  }

  @Override
  public String getHeaderFieldKey(int i) {
    // Indexes only headers already read; it does not start the request, so before beginResponse
    // the list may be empty.
    if(i<0 || i>=responseHeaders.size()) { return null; }
    return responseHeaders.get(i).name;
  }

  @Override
  public String getHeaderField(int i) {
    if(i<0 || i>=responseHeaders.size()) { return null; }
    return responseHeaders.get(i).value;
  }

  @Override
  public String getContentType() {
    try {
      connect();
      beginResponse();
    } catch(Exception ex) {
        ex.printStackTrace(System.err);
    }
    // Even if the request failed, getHeaderField is still tried, and the factory default is used
    // when it gives null.
    String val=getHeaderField("content-type");
    if(val==null) { return MoneybotURLStreamHandlerFactory.DEFAULT_CONTENT_TYPE; }
    return val;
  }

  @Override
  public synchronized OutputStream getOutputStream() throws IOException {
    // The body is held in memory until beginResponse sends it; a GET becomes a POST once a body is
    // requested.
    if(bos==null) { bos=new ByteArrayOutputStream(); }
    if("GET".equals(method)) { method="POST"; }
    return bos;
  }

  @Override
  public synchronized InputStream getErrorStream() {
    // Returns the same stream as getInputStream only for codes 400 and up; it does not start the
    // request.
    return (responseCode>=400) ? in : null;
  }

  @Override
  public synchronized InputStream getInputStream() throws IOException {
    connect();
    beginResponse();
    return in;
  }

  /**
   * Figure out the log path to use based on the base log path and the
   * current request.
   */
  private File getLogPath() {
    // E.g. base "log" and GET on host h with path "/a/b" gives "log-GET-h-" followed by "_a_b"
    // after stripNonFilenameSafeCharacters, next to the base file.
    File f=logPath;
    if(f==null) { return null; }

    // build our extra log suffix based on our URL
    URL url=getURL();
    StringBuilder suffix=new StringBuilder();
    if(url!=null) {
      suffix.append("-");
      suffix.append(getRequestMethod());
      suffix.append("-");
      suffix.append(url.getHost());
      suffix.append("-");
      // safe path stores the path with all non-file-name-safe characters stripped out
      String safePath=StringUtils.stripNonFilenameSafeCharacters(url.getPath().replace("/","_"));
      suffix.append(safePath);
      return new File(f.getParentFile(), f.getName()+suffix.toString());
    } else {
      return new File(f.getParentFile(), f.getName()+"invalid_url");
    }
  }

  /** Set a base file path to write our request/response logs to. */
  public void setLogPath(File logPath) {
    if(logPath==null) {
      this.logPath=logPath;
    } else {
      this.logPath=logPath;
    }
  }

}
