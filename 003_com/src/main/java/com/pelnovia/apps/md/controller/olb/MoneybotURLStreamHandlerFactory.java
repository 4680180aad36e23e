/*
 * Acts as the program's handler factory for http and https URLs. Each request is sent over a raw
 * socket, and the headers are parsed by hand. On first use, initialize creates one shared factory
 * and can optionally install it JVM-wide. Every connection made through it shares the factory's
 * cookie list, its collection listeners and its optional request-log folder. A request runs along
 * one path: default headers and stored cookies are added, headers are sorted and written, response
 * headers are read and cookies stored, then the body is dechunked and decompressed. Finally the
 * connection either follows a redirect or offers the stream to the collection listeners.
 */
package com.pelnovia.apps.md.controller.olb;

import com.zaltaria.util.AppDebug;
import com.zaltaria.util.AppLogger;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleURLHandler;
import com.pelnovia.apps.md.controller.UserPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class MoneybotURLStreamHandlerFactory implements URLStreamHandlerFactory
{
	public static boolean DEBUG = false;
	/**
	 * When true, the request header bytes and text or JSON bodies are echoed through the echo
	 * stream wrappers.
	 */
	public static boolean DEBUG_STREAM = false;
	public static final AppLogger LOG = AppDebug.logger("moneybot_http").friendlyName("HTTP (browser)");
	/** If set, https requests go through this proxy (e.g. a local debugging proxy). */
	public static Proxy DEBUG_PROXY = null;
	
	/**
	 * Folder for per-connection log files. It is set only during installation, from the
	 * http_log_all system property, and stays null otherwise.
	 */
	public static File REQUEST_LOG_BASE = null;
	
	/**
	 * Up to 16 redirects are followed per connection, and the 17th throws.
	 */
	public static final int MAX_REDIRECTS = 0x10;
	public static final String HTTP_PROTO_VERSION = "1.1";

	public static String DEFAULT_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1.2 Safari/605.1.15";
	/**
	 * Setting this to null stops the DNT header from being sent at all.
	 */
	public static String DEFAULT_DO_NOT_TRACK = "1";
	
	static String DEFAULT_CONTENT_TYPE = "application/octet-stream";
	
	/**
	 * One shared instance of each handler is handed out by createURLStreamHandler, so every http
	 * or https URL resolves to the same handler object.
	 */
	private final HttpURLConnectionHandler httpConnectionHandler;
	private final HttpsURLConnectionHandler httpsConnectionHandler;
	private final ModuleURLHandler moduleURLHandler;

	private Main main = null;
	/**
	 * Cookies shared by every connection opened through this factory. They are filled from
	 * Set-Cookie response headers and sent back on each later request whose URL they match.
	 */
	private List<MDCookie> cookies = new ArrayList<MDCookie>();
	/**
	 * Listeners that may claim a response body in collectResponses. The list itself is not
	 * synchronized.
	 */
	List<HttpCollectionListener> collectionListeners = new ArrayList<HttpCollectionListener>();
	HttpCollectionListener defaultDownloadHandler = null;
	
	private static final Object INIT_LOCK = new Object();
	/**
	 * Created lazily by initialize, then reused by every later call.
	 */
	private static MoneybotURLStreamHandlerFactory singleton = null; 
	
	
	MoneybotURLStreamHandlerFactory(Main main)
	{
		this.main = main;
		httpConnectionHandler =new HttpURLConnectionHandler();
		httpsConnectionHandler = new HttpsURLConnectionHandler();
		moduleURLHandler = new ModuleURLHandler();
	}

	/**
	 * Lower numbers sort earlier in the written request. For example, Host (2) goes out before
	 * Content-Type (4), then Content-Length, Connection, User-Agent, Accept, Expect, and finally
	 * Cookie (50).
	 */
	private static Map<String, Integer> headerSortPriorities = new HashMap<>();
	static {
		headerSortPriorities.put("content-type", 4);
		headerSortPriorities.put("host", 2);
		headerSortPriorities.put("content-length", 6);
		headerSortPriorities.put("connection", 8);
		headerSortPriorities.put("user-agent", 20);
		headerSortPriorities.put("accept", 21);
		headerSortPriorities.put("expect", 22);
		headerSortPriorities.put("cookie", 50);
	}
	/**
	 * Any header that is not listed above sorts after all listed ones.
	 */
	private static final Integer defaultHeaderSortPriority=200;
	/**
	 * Guards the one-time JVM-wide installation, because URL.setURLStreamHandlerFactory throws an
	 * Error if called a second time.
	 */
	private static boolean installed=false;

	/** As initialize(Main, boolean) for the running program's Main. */
	public static MoneybotURLStreamHandlerFactory initialize(boolean install)
	{
		return initialize(Main.mainObj, install);
	}

	/**
	 * The main argument is used only by the call that creates the singleton; later calls return
	 * the existing instance whatever they pass. Installation runs at most once.
	 */
	public static MoneybotURLStreamHandlerFactory initialize(Main main, boolean install)
	{
		// The outer null check skips the lock once the singleton exists, and the inner check stops
		// two racing threads from both creating one.
		if (singleton == null) {
			synchronized (INIT_LOCK) {
				if (singleton == null) {
					singleton = new MoneybotURLStreamHandlerFactory(main);
				}
			}
		}
		if (install && !installed) {
			URL.setURLStreamHandlerFactory(singleton);
			// The log folder is read only on the call that installs the factory, and the folder is
			// created if it is missing.
			String debugLogPath = System.getProperty("http_log_all", null);
			if (debugLogPath != null) {
				File logsDir = new File(debugLogPath);
				logsDir.mkdirs();
				REQUEST_LOG_BASE=logsDir;
				System.err.println("Writing HTTP logs to "+logsDir.getAbsolutePath());
			}
			installed=true;
		}
		return singleton;
	}
	
	/**
	 * Millisecond-stamped names, for example 20240101-120000123, are used as log file names.
	 */
	private final SimpleDateFormat logNameFormat = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");

	/**
	 * The file to log the given connection's request and response to, named by the time, or null
	 * when no request log folder is set (system property http_log_all).
	 */
	synchronized File getDebugLogPath(HttpURLConnection conn) {
		// The method is synchronized, so concurrent connections never use the shared
		// SimpleDateFormat at the same time.
		return REQUEST_LOG_BASE!=null ? new File(REQUEST_LOG_BASE, logNameFormat.format(new Date())) : null;
	}

	/**
	 * Defines the default handler that is used for any content that is served with a content-disposition
	 * of attachment.  That is, if the server indicates that the HTTP response is an attachment, this will
	 * be the handler that is used to process it, by default.
	 * @param defaultDownloadHandler the default handler to use for HTTP responses with a content-disposition
	 * of attachment 
	 */
	public void setDefaultDownloadHandler(HttpCollectionListener defaultDownloadHandler)
	{
		this.defaultDownloadHandler = defaultDownloadHandler;
	}
	
	/**
	 * This runs before every request is written, and again on each redirect. It overwrites Host,
	 * Connection and Accept-Encoding each time, but keeps any User-Agent the caller already set.
	 */
	static void setDefaultHeaders(HttpURLConnection conn, int defaultPort)
	{
		URL url = conn.getURL();
		String hostStr = url.getHost();
		int port = url.getPort();
		boolean usesDefaultPort = port <= 0;
		hostStr = usesDefaultPort ? hostStr :
			hostStr + ":" + port;
		
		conn.setRequestProperty("Host", hostStr);
		conn.setRequestProperty("Connection", "close");
		conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
		if (DEFAULT_DO_NOT_TRACK != null) {
			conn.setRequestProperty("DNT", DEFAULT_DO_NOT_TRACK);
		}
		// The default agent is used only when the User-Agent is missing or blank.
		if (StringUtils.isBlank(conn.getRequestProperty("User-Agent"))) {
			conn.setRequestProperty("User-Agent", DEFAULT_AGENT);
		}
		
	}
	
	/**
	 * Listeners added here are consulted for every response collected after the addition, on any
	 * connection.
	 */
	public void addCollectionListener(HttpCollectionListener newListener) {
		collectionListeners.add(newListener);
	}

	public void removeCollectionListener(HttpCollectionListener listenerToRemove) {
		collectionListeners.remove(listenerToRemove);
	}
	
	public static void setDefaultAgent(String agentInfo) {
		DEFAULT_AGENT = agentInfo;
	}
	
	/**
	 * Joins every stored cookie that canSendTo the URL into a single Cookie header, separated by
	 * "; ". No header is added when no cookie matches. Null entries in the list are skipped.
	 */
	void addCookiesToRequestHeaders(URL url, Headers headers)
	{
		StringBuffer cookieStr = new StringBuffer();
		for (int i=0; i<cookies.size(); i++) {
			MDCookie cookie = cookies.get(i);
			if (cookie != null && cookie.canSendTo(url)) {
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
	 * Scans the parsed response headers for Set-Cookie entries and stores each cookie that parses.
	 * A header that yields null or throws is skipped, so one bad cookie never fails the response.
	 */
	void getCookieHeaders(URL url, Headers headers)
	{
		for (Header hdr: headers) {
			if (hdr.name.equalsIgnoreCase("Set-Cookie")) {
				try {
					MDCookie cookie = MDCookie.loadFromResponse(url, hdr.value);
					if (cookie == null) {
						// skip a null cookie
						continue;
					}
					// Any stored cookie that the new one overrides is dropped before the new one
					// is appended.
					for (int i = 0; i < cookies.size(); i++) {
						MDCookie oldCookie = cookies.get(i);
						if (cookie.overrides(oldCookie)) {
							cookies.remove(oldCookie);
						}
					}
					cookies.add(cookie);
				} catch (Exception e) {
					System.err.println("Error setting cookie: " + e);
					// if we can't parse the cookie just skip it
				}
			}
		}
	}

	/**
	 * Open a connection using the custom connection handling
	 * @param url the target URL
	 * @throws IOException if a connection error occurs
	 * @return a URLConnection instance
	 */
	public URLConnection openConnection(URL url) throws IOException
	{
		// Builds a fresh handler for each call rather than using the shared handler fields. Other
		// protocols fall back to the URL's own handler.
		String protocol = url.getProtocol().toLowerCase();
		if (protocol.equals("http")) {
			return (new HttpURLConnectionHandler()).openConnection(url);
		} else if (protocol.equals("https")) {
			return (new HttpsURLConnectionHandler()).openConnection(url);
		} else {
			return url.openConnection();
		}
	}

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol)
	{
		 // The protocol name is matched regardless of case.
		 if (protocol.toUpperCase().equals("HTTP")) {
			return httpConnectionHandler;
		} else if (protocol.toUpperCase().equals("HTTPS")) {
			return httpsConnectionHandler;
		} else if (protocol.equalsIgnoreCase("moneydanceextloader")) {
			return moduleURLHandler;
		}
		// Returning null makes java.net.URL fall back to the JVM's built-in handler for that
		// protocol.
		return null;
	}

	/**
	 * Hands out HttpsURLConnectionImpl connections tied to this factory. Each connection gets a
	 * log path, which is null unless request logging is on.
	 */
	private class HttpsURLConnectionHandler extends URLStreamHandler
	{
		/**
		 * Names have millisecond precision, so two connections opened in the same millisecond get
		 * the same log path.
		 */
		private File getLogPath() {
			return getDebugLogPath(null);
		}

		@Override
		public URLConnection openConnection(URL url)
		{
			if (DEBUG) {
				System.err.println("opening connection with no proxy to " + url);
			}
			// With a null proxy, the connection is opened without one.
			HttpsURLConnectionImpl connImpl = new HttpsURLConnectionImpl(url, null, MoneybotURLStreamHandlerFactory.this);
			connImpl.setLogPath(getLogPath());
			return connImpl;
		}

		protected URLConnection openConnection(URL url, Proxy p) throws IOException
		{
			// the connection goes through the given proxy
			HttpsURLConnectionImpl connImpl = new HttpsURLConnectionImpl(url, p, MoneybotURLStreamHandlerFactory.this);
			connImpl.setLogPath(getLogPath());
			return connImpl;
		}
	}

	/**
	 * Plain http connections go through the public constructor below, which passes Proxy.NO_PROXY.
	 */
	private class HttpURLConnectionHandler extends URLStreamHandler
	{
		@Override
		public URLConnection openConnection(URL url)
		{
			return new HttpURLConnectionImpl(url);
		}
	}

	/**
	 * Implements HTTP/1.1 directly on a socket. The request goes out lazily: only the first call
	 * that needs response data writes it and reads the response, through beginResponse.
	 */
	private class HttpURLConnectionImpl extends HttpURLConnection
	{
		protected Socket socket;
		protected InputStream in;
		protected OutputStream out;
		protected ByteArrayOutputStream bos = null;
		/**
		 * Counts the redirects followed on this connection, checked against MAX_REDIRECTS.
		 */
		protected int redirections = 0;
		protected Headers responseHeaders;
		protected Headers requestHeaders;
		/**
		 * Keeps beginResponse from writing the request twice. It is reset on each redirect, so the
		 * new URL gets its own request.
		 */
		private boolean begunResponse = false;

		private String proxyHost = null;
		private String proxyAuth = null;
		private int proxyPort = 80;
		
		/**
		 * Proxy settings are read from preferences only when a Main is present and the given proxy
		 * is of HTTP type. Otherwise proxyHost stays null and connect opens a direct socket.
		 */
		HttpURLConnectionImpl(URL url, Proxy proxy)
		{
			super(url);
			if (main != null) {
				UserPreferences prefs = main.getPreferences();
				
				// read proxy settings
				proxyAuth = null;
				// Proxy.NO_PROXY has type DIRECT, so connections made through the public
				// constructor skip this block.
				if (proxy != null && proxy.type() == Proxy.Type.HTTP) {
					proxyHost = prefs.getSetting("net.proxy_host", "127.0.0.1");
					proxyPort = prefs.getIntSetting("net.proxy_port", 80);
					boolean useAuth = prefs.getBoolSetting("net.auth_proxy", false);
					if (useAuth) {
						String proxyUser = prefs.getSetting("net.proxy_user", "");
						String proxyPass = prefs.getSetting("net.proxy_pass", "");
						// The user and password are encoded as "user:pass" in base64. The value is
						// stored here but is not added to any header in this class.
						proxyAuth = StringUtils.base64Encode(proxyUser + ":" + proxyPass);
					}
				}
			}	
			responseHeaders = new Headers();
			requestHeaders = new Headers();
		}
		
		public boolean usingProxy() {
			return !StringUtils.isBlank(proxyHost);
		}
		
		/**
		 * This is the only constructor used by HttpURLConnectionHandler.
		 */
		public HttpURLConnectionImpl(URL u) {
			this(u, Proxy.NO_PROXY);
		}

		protected int getDefaultPort()
		{
			return 80;
		}

		/**
		 * The base HttpURLConnection header map is bypassed. Headers live in requestHeaders, which
		 * writeRequest sorts and sends.
		 */
		public void setRequestProperty(String property, String val)
		{
			requestHeaders.put(property, val);
		}

		public void addRequestProperty(String property, String val)
		{
			requestHeaders.add(new Header(property, val));
		}

		public String getRequestProperty(String propertyName)
		{
			return requestHeaders.get(propertyName);
		}

		// connect, but don't start a response
		public synchronized void connect() throws IOException
		{
			// The socket is opened and its streams are kept, but nothing is written until
			// beginResponse runs.
			if (connected) return;

			begunResponse = false;
			if (DEBUG) {
				System.err.println("moneybot connecting to: " + url + " with method: " + method);
			}
			try {
				// figure out the host parameters
				String proxyHost = this.proxyHost;
				int proxyPort = this.proxyPort;
				String proxyAuth = this.proxyAuth;
				
				// These are local copies, so the proxy port default below does not change the
				// fields.
				boolean usingProxy = !StringUtils.isBlank(proxyHost);
				if (usingProxy) {
					if (proxyPort <= 0) {
						proxyPort = getDefaultPort();
					}
					System.err.println("connecting through proxy " + proxyHost + ":" + proxyPort);
					socket = new Socket(proxyHost, proxyPort);
				} else if (url.getProtocol().equalsIgnoreCase("https")) {
					// a redirect to https connects over TLS to the https port, checking the host as
					// HttpsURLConnectionImpl does
					SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(url.getHost(), url.getPort() != -1 ? url.getPort() : 443);
					SSLParameters sslParams = sslSocket.getSSLParameters();
					sslParams.setEndpointIdentificationAlgorithm("HTTPS");
					sslSocket.setSSLParameters(sslParams);
					socket = sslSocket;
				} else {
					socket = new Socket(url.getHost(), url.getPort() != -1 ? url.getPort() : getDefaultPort());
				}
				// A read that blocks for 3 minutes (180,000 ms) fails with a socket timeout
				// instead of hanging.
				socket.setSoTimeout(1000 * 60 * 3);
				
				// get the socket streams
				out = socket.getOutputStream();
				in = socket.getInputStream();
				connected = true;
			} catch (Exception e) {
				// make sure we're rethrowing an IOException
				if (e instanceof IOException) throw (IOException) e;
				// Exceptions that are not IOExceptions, such as a ClassCastException or a security
				// error, are wrapped so callers see only IOException.
				throw new IOException(e);
			}
		}

		/**
		 * Sends the request and parses the response exactly once per URL. The input stream is then
		 * replaced by layers in a fixed order: dechunking, then decompression, then the optional
		 * echo, then any collector.
		 */
		private synchronized void beginResponse() throws IOException
		{
			if (begunResponse) return;
			if (!connected) {
				connect();
			}
			begunResponse = true;

			// set some default headers
			setDefaultHeaders(this, getDefaultPort());
			// The returned stream may be an echo wrapper, so it replaces out.
			out = writeRequest(out, getURL(), getRequestMethod(), requestHeaders, bos, null);
			
			// Parsing fills responseHeaders in place and leaves in positioned at the start of the
			// body.
			HTTPResponse response = readResponseHeaders(in, url, responseHeaders, null);
			this.responseCode = response.responseCode;
			this.responseMessage = response.responseMessage;
			if (DEBUG || DEBUG_STREAM) {
				System.err.println(method + " " + url + " -> " + response.statusLine+"\n"+
						"  reqhdrs:\n"+
						requestHeaders.getHeadersString("   >>")+"\n"+
						"  resphdrs:\n"+
						responseHeaders.getHeadersString("   <<"));
			}
			
			// support chunked transfer encoding
			if (responseHeaders.get("transfer-encoding", "").equalsIgnoreCase("chunked")) {
				// handle chunked (starts with the chunk size, followed by the chunk body, a blank line, then the next chunk, etc...)
				in = new ChunkedInputStream(in);
				
				// remove this header so that streams further downstream don't try to handle chunk encoding again
				responseHeaders.removeHeaderWithName("transfer-encoding");
			}
			
			// Decompression has to wrap the dechunked stream, because chunk framing sits outside
			// the compressed bytes. The header is removed so later readers do not decode a second
			// time.
			String contentEncoding = responseHeaders.get("content-encoding", "");
			if (contentEncoding.equalsIgnoreCase("gzip")) {
				// handle gzip format by unzipping the data
				in = new GZIPInputStream(in);
				responseHeaders.removeHeaderWithName("content-encoding");
			} else if (contentEncoding.equals("deflate")) {
				// handle deflate format by inflating the data
				in = new InflaterInputStream(in, new Inflater());
				responseHeaders.removeHeaderWithName("content-encoding");
			}
			
			if (shouldEchoStream(responseHeaders)) {
				// convert the input stream to an echo stream which logs the input to System.err
				// if DEBUG_STREAM has been enabled and it's an appropriate content type
				in = new EchoInputStream(in);
			}
			String locationHeader = responseHeaders.get("location");
			// Only 3xx responses that carry a Location header are followed, and only while
			// instance redirects are enabled.
			if (getInstanceFollowRedirects() && responseCode >= 300 && responseCode < 400 && locationHeader != null) {
				// asked to redirect...
				URL newURL = new URL(url, responseHeaders.get("location"));
				
				if (DEBUG) {
					System.err.println("asked to redirect from " + url + " to " + newURL + " based on header: " + responseHeaders.get("location"));
				}
				
				if (newURL.toString().equals(url.toString())) {
					throw new IOException("Redirected to the same URL! " + newURL);
				}
				
				// The redirect is always followed with a bodyless GET, whatever the original
				// method and body were.
				url = newURL;
				method = "GET";
				bos = null;
				requestHeaders.remove("Content-Length");
				redirections++;
				if (redirections > MAX_REDIRECTS) {
					throw new IOException("Too many URL redirections (" + redirections + ")");
				}
				
				// This placeholder code (HTTP_RESET, 205) stands until the recursive beginResponse
				// reads the new response.
				responseCode = HttpURLConnection.HTTP_RESET;
				responseMessage = "";
				responseHeaders.clear();
				// re-set the headers
				requestHeaders.clear();
				// Because requestHeaders was just cleared, headers the caller set, such as a
				// custom User-Agent, are gone. Only the defaults and matching cookies reach the
				// new URL.
				setDefaultHeaders(this, getDefaultPort());
				connected = false;
				begunResponse = false;
				// The recursive connect and beginResponse run the whole exchange for the new URL,
				// including any further redirect and the final collectResponses.
				connect();
				beginResponse();
			} else {
				in = collectResponses(url, in, responseHeaders);
			}
		}

		/**
		 * Asking for the code triggers the whole request and response.
		 */
		public int getResponseCode() throws IOException
		{
			connect();
			beginResponse();
			return responseCode;
		}

		public String getResponseMessage() throws IOException
		{
			connect();
			beginResponse();
			return responseMessage;
		}

		/**
		 * Returns null instead of throwing when connecting or sending fails. Keys were lower-cased
		 * when they were stored.
		 */
		public String getHeaderField(String key)
		{
			super.getHeaderField(key);

			// get a header by name
			try {
				connect();
				beginResponse();
			} catch (Exception e) {
				return null;
			}

			return responseHeaders.get(key);
		}

		/**
		 * Reads responseHeaders as they stand without connecting, so the map is empty until the
		 * response has begun.
		 */
		public Map<String, List<String>> getHeaderFields()
		{
			Map<String, List<String>> fields = new HashMap<String, List<String>>();
			for (Header hdr: responseHeaders) {
				if (hdr == null) continue;
				// Names are lower-case, and a repeated header lists each of its values.
				fields.computeIfAbsent(hdr.name, k -> new ArrayList<String>()).add(hdr.value);
			}
			return fields;
		}

		/**
		 * Indexes responseHeaders from 0 and returns null when the index is out of range. Like the
		 * method below, it does not start the request.
		 */
		public String getHeaderFieldKey(int i)
		{
			if (i >= 0 && i < responseHeaders.size()) {
				return responseHeaders.get(i).name;
			}
			return null;
		}

		public String getHeaderField(int i)
		{
			if (i >= 0 && i < responseHeaders.size()) {
				return responseHeaders.get(i).value;
			}
			return null;
		}

		/**
		 * Failures here are only printed. getHeaderField then retries and yields null, which
		 * becomes the default type.
		 */
		public String getContentType()
		{
			// make sure the remote connection has already started
			try {
				connect();
				beginResponse();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}

			String val = getHeaderField("content-type");
			if (val == null) return DEFAULT_CONTENT_TYPE;
			return val;
		}

		/**
		 * The body is buffered in memory and sent only when beginResponse writes the request.
		 * Writes made after that are never sent.
		 */
		public synchronized OutputStream getOutputStream() throws IOException
		{
			if (bos == null) {
				bos = new ByteArrayOutputStream();

			}

			// see if we should toggle state
			if ("GET".equals(method)) {
				// A GET becomes a POST once a body is requested. Other methods, such as PUT, are
				// left as they are.
				method = "POST";

			}
			return bos;
		}

		/**
		 * The returned stream has already been dechunked, decompressed and possibly wrapped by a
		 * collector.
		 */
		public synchronized InputStream getInputStream() throws IOException
		{
			connect();
			beginResponse();
			return in;
		}

		/**
		 * Errors on close are swallowed, including the NullPointerException thrown when connect
		 * never ran.
		 */
		public void disconnect()
		{
			try {
				socket.close();
			} catch (Exception e) {
			} 
		}
	}

	/**
	 * Status line parts filled by readResponseHeaders. A code of -1 means no valid status was
	 * read.
	 */
	class HTTPResponse
	{
		String statusLine = null;
		int responseCode = -1;
		String responseMessage = "";
	}
	
	boolean shouldEchoStream(Headers responseHeaders)
	{
		if (!DEBUG_STREAM) return false;

		String mimeType = responseHeaders.get("content-type", "");
		if (mimeType.startsWith("text/")) {
			return true;
		}

		if (mimeType.startsWith("application/json")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds the request line and headers, writes them and the buffered body, and flushes. It
	 * returns the possibly wrapped stream so the caller can keep using it. If hdrLogFile is given,
	 * the header bytes are also saved there.
	 */
	OutputStream writeRequest(OutputStream out, URL url, String method, Headers requestHeaders, ByteArrayOutputStream postDataOut, File hdrLogFile) throws IOException
	{
		addCookiesToRequestHeaders(url, requestHeaders);

		String file = url.getFile();
		if (file == null || file.trim().length() <= 0) file = "/";

		StringBuilder msg = new StringBuilder();
		msg.append(method).append(" ").append(file).append(" HTTP/").append(HTTP_PROTO_VERSION).append("\r\n");

		byte postData[] = null;
		// A POST with no buffered body still sends "Content-Length: 0". A body is sent with any
		// method that buffered data.
		if (method.equalsIgnoreCase("POST") || postDataOut != null && postDataOut.size() > 0) {
			postData = postDataOut != null ? postDataOut.toByteArray() : new byte[0];
			requestHeaders.put("Content-Length", String.valueOf(postData.length));
			requestHeaders.put("Connection", "close");
		}

		// write the headers
		// sort headers before sending them
		List<Header> sortedHeaders = new ArrayList<>(requestHeaders);
		// List.sort is stable, so headers with equal priority, such as several unlisted ones, keep
		// their insertion order.
		sortedHeaders.sort(headerComparator);
		for (Header hdr: sortedHeaders) {
			msg.append(hdr.name).append(": ").append(hdr.value).append("\r\n");
		}
		msg.append("\r\n");
		// The header block is encoded as UTF-8 before it is written or logged.
		byte[] headerBytes = msg.toString().getBytes("UTF8");
		if (shouldEchoStream(requestHeaders)) {
			out = new EchoOutputStream(out);
		} else if (DEBUG) {
			System.err.println("Sending https request:");
			System.err.write(headerBytes);
			System.err.println("---end headers");
		}
		// The headers and the body are written separately, and one flush sends them both.
		out.write(headerBytes);

		// write the post data
		if (postData != null) {
			out.write(postData);
		}
		out.flush();
		
		if (hdrLogFile!=null) {
			try (OutputStream hdrOut = new FileOutputStream(hdrLogFile)) {
				hdrOut.write(headerBytes);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return out;
	}

	/**
	 * Subtraction cannot overflow, because every priority lies between 2 and 200.
	 */
	static Comparator<Header> headerComparator = new Comparator<Header>() {
		@Override
		public int compare(Header h1, Header h2) {
			String n1=h1.name.toLowerCase(), n2=h2.name.toLowerCase();
			Integer sp1 = headerSortPriorities.getOrDefault(n1, defaultHeaderSortPriority);
			Integer sp2 = headerSortPriorities.getOrDefault(n2, defaultHeaderSortPriority);
			return sp1-sp2;
		}
	};

	/**
	 * Reads the status line and the header lines up to the blank line. Header names are stored
	 * lower-cased and trimmed, into the caller's headers object. An interim 100 response makes it
	 * loop and read the next status line and headers into the same object.
	 */
	HTTPResponse readResponseHeaders(InputStream in, URL url, Headers headers, File hdrLogFile) throws IOException
	{
		boolean gotResponseHeaders = false;
		HTTPResponse response = new HTTPResponse();
		
		// try-with-resources accepts a null resource, so the log file is closed only when one was
		// opened.
		FileOutputStream hdrLogOut = hdrLogFile == null ? null : new FileOutputStream(hdrLogFile);
		try (FileOutputStream ignored = hdrLogOut) {
			// When logging, every header byte read is copied into the log file.
			InputStream hdrIn = hdrLogOut == null ? in : new EchoInputStream(in, hdrLogOut);
			// read the status line and headers
			while (!gotResponseHeaders) {
				// read the status line, skipping blank lines
				response.statusLine = IOUtils.readline(hdrIn);
				// Blank lines before the status line are skipped. End of stream before any status
				// line counts as a dropped connection.
				while (response.statusLine != null && response.statusLine.trim().length() <= 0) {
					response.statusLine = IOUtils.readline(hdrIn);
				}
				if (response.statusLine == null) {
					throw new IOException("Connection dropped by server");
				}
				response.statusLine = response.statusLine.trim();
				// For "HTTP/1.1 404 Not Found", the code becomes 404 and the message becomes "Not
				// Found". For "HTTP/1.1 200", the code is 200 and the message is empty.
				int idx = response.statusLine.indexOf(' ');
				if (idx < 0) throw new IOException("Invalid HTTP response: " + response.statusLine);
				String version = response.statusLine.substring(0, idx);
				int startIdx = idx + 1;
				idx = response.statusLine.indexOf(' ', idx + 1);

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
				// Reading stops at the first empty line. End of stream before that is an error.
				while (true) {
					String inp = IOUtils.readline(hdrIn);
					if (inp == null) {
						throw new IOException("Unexpected end of HTTP headers");
					}
					if (inp.equals("")) {
						getCookieHeaders(url, headers);
						// Cookies are stored at the end of each header block. A 100 status keeps
						// the outer loop going.
						gotResponseHeaders = (response.responseCode != 100);
						break;
					}
					int colIdx = inp.indexOf(":");
					if (colIdx >= 0) {
						String key = inp.substring(0, inp.indexOf(":"));
						String val = inp.substring(inp.indexOf(":") + 1);
						headers.put(key.trim().toLowerCase(),val.trim());
					} else {
						headers.put(inp.trim(), "");
					}
				}
			}
		}
		return response;
	}


	/**
	 * Parses Content-Disposition and picks a file name, then asks each listener whether it wants
	 * the response. If any listener or the fallback download handler claims it, the stream is
	 * wrapped in an HttpCollector; otherwise the stream is returned unchanged.
	 */
	InputStream collectResponses(URL url, InputStream in, Headers headers) throws IOException
	{
		// other header values used to decide which collector to load
		boolean isDownload = false;
		String filename = null;
		// The whole value is lower-cased first. So `attachment; filename="Report.CSV"` marks a
		// download named report.csv once the quotes are stripped below.
		String disposition = headers.get("content-disposition", "").toLowerCase();
		String[] dispositionStrs = StringUtils.split(disposition , ';');
		for (String dispositionStr: dispositionStrs) {
			dispositionStr = dispositionStr.trim();
			if (dispositionStr.equalsIgnoreCase("attachment")) {
				isDownload = true;
			} else if (dispositionStr.startsWith("filename=")) {
				filename = dispositionStr.substring("filename=".length());
			}
		}

		// see if no file name was specified in the content-disposition, in which case guess
		// based on the request URL
		if (filename == null) {
			// Without a disposition file name, the last path segment is used. For example,
			// /files/a.pdf gives a.pdf, and a path ending in "/" gives an empty name.
			filename = url.getPath();
			int slashIdx = filename.lastIndexOf('/');
			if (slashIdx >= 0) {
				filename = filename.substring(slashIdx + 1);
			}
		} else {
			while(filename.startsWith("\"")) filename = filename.substring(1);
			while (filename.endsWith("\"")) filename = filename.substring(0, filename.length()-1);
		}
		
		ArrayList<HttpCollectionListener> collections = new ArrayList<HttpCollectionListener>();

		// has any collector claimed the stream?
		for (HttpCollectionListener collectionListener: collectionListeners) {
			// Each listener is added at most once, at its first matching spec.
			for (HttpCollectorSpec spec : collectionListener.getCollectionSpecs()) {
				if (spec.matchesResponse(url, headers, isDownload)) {
					collections.add(collectionListener);
					break;
				}
			}
		}

		// if this is a download which has not been claimed, see if we can use the default handler
		if (collections.size() <= 0 && isDownload) {
			// The default handler is used only for attachments that no listener claimed.
			HttpCollectionListener fallbackHandler = defaultDownloadHandler;
			if (fallbackHandler != null) {
				collections.add(fallbackHandler);
			}
		}
		// if at least one collector has claimed this stream, wrap it with an HttpCollector
		if (collections.size() > 0) {
			// The chosen listeners then read from the stream the collector returns.
			HttpCollector collector = new HttpCollector(collections);
			in = collector.beginResponseCollection(url, headers, in, isDownload, filename);
		}
		return in;
	}
	
	/**
	 * Installs the factory without a Main, so no proxy preferences are read. It then fetches each
	 * URL given as an argument, asking for gzip, and prints how many bytes were read.
	 */
	public static void main(String[] argv) throws Exception
	{
		initialize(null, true);
		for (String urlStr: argv) {
			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			conn.setRequestProperty("accept-encoding", "gzip");
			InputStream in = conn.getInputStream();
			byte[] buf = IOUtils.readFully(in);
			System.err.println("read " + buf.length + " bytes from " + url);
		}
	}
}
