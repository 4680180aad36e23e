/*
 * Implements its own HTTP/1.1 client for http and https URLs, writing each request straight to a
 * socket so that header order and cookies stay under its control. The factory hands out handlers
 * whose connections build a request line, Host and Connection headers, any buffered body with its
 * Content-Length, and a Cookie header taken from the factory's cookie list, then sort the headers
 * by a per-host or "*" order before writing them. The response getters such as getResponseCode and
 * getInputStream first run connect and then beginResponse. beginResponse parses the status line
 * and headers, stores Set-Cookie values back into that shared list, wraps the stream for chunked,
 * length-limited and gzip or deflate bodies, and follows redirects by reconnecting. The https
 * variant opens TLS through an HttpsHelper or the default socket factory, and tunnels with CONNECT
 * when a proxy is set.
 */
package com.pelnovia.apps.md.controller.olb;

import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketOption;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** A URLStreamHandlerFactory that creates HTTP and HTTPS connections with custom header ordering and cookie handling **/
public class CustomURLStreamHandlerFactory implements URLStreamHandlerFactory {

	/**
	 * When DEBUG is set, connections log to System.err, plain sockets get a 5 minute read timeout
	 * instead of 3, and input is wrapped in EchoInputStream; DEBUG_STREAM alone wraps both input
	 * and output in the echo streams.
	 */
	public static boolean DEBUG = false;
	public static boolean DEBUG_STREAM = false;

	/**
	 * Counted per connection in beginResponse: ten redirects are followed, and the eleventh throws
	 * an IOException.
	 */
	public static final int MAX_REDIRECTS = 10;
	private static final String HTTP_PROTO_VERSION = "1.1";
	private static String DEFAULT_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_4) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1 Safari/605.1.15";
	private static String DEFAULT_CONTENT_TYPE = "text/plain";

	private Main main;
    private HttpsHelper httpsHelper;
	private List<MDCookie> cookies = new ArrayList<MDCookie>();

	/**
	 * Static, so every factory and connection shares it; keys are lowercased host names, and "*"
	 * is the fallback used when a host has no entry.
	 */
	private static Map<String, HeaderComparator> headerSortingByHost = new HashMap<>();
	static {
		// With this order Host gets priority 2, Cookie 6 and Connection 12, so Host is written
		// first and Connection last among these; a header not listed here, such as Referer, gets
		// the default 200 and goes after all of them.
		headerSortingByHost.put("*", new HeaderComparator(List.of("host", "content-type", "accept-language", "accept-encoding", "cookie", "date", "accept", "user-agent", "content-length", "cache-control", "connection")));
	}
	/**
	 * Any header missing from a comparator's list sorts after every listed one, as long as the
	 * list has fewer than 198 names (listed priorities run from 2 upward).
	 */
	private final static Integer defaultHeaderSortPriority = 200;

	/**
	 * A blank host is ignored; a null or empty list removes the host's entry so it falls back to
	 * "*". Removing "*" itself leaves headers unsorted, which is why connect checks for a null
	 * comparator.
	 */
	public static void registerHeaderOrder(final String hostname, final List<String> headerOrder) {
		if (hostname==null || hostname.trim().length()<=0) {
			return;
		}
		if (headerOrder != null && headerOrder.size()>0) {
			headerSortingByHost.put(hostname.toLowerCase(), new HeaderComparator(headerOrder));
		} else {
			headerSortingByHost.remove(hostname.toLowerCase());
		}
	}

	/**
	 * Gives each listed name a priority from 2 upward in list order; because List.sort is stable,
	 * headers with equal priority keep the order in which they were added.
	 */
	private static class HeaderComparator implements Comparator<Header> {

		private Map<String, Integer> headerSortPriorities = new HashMap<>();

		HeaderComparator(List<String> headerOrder) {
			int priority = 2;
			for (String headerName: headerOrder) {
				headerSortPriorities.put(headerName, priority++);
			}
		}

		@Override
		public int compare(Header header1, Header header2) {
			String name1 = header1.name.toLowerCase();
			String name2 = header2.name.toLowerCase();
			Integer sortValue1 = headerSortPriorities.getOrDefault(name1, defaultHeaderSortPriority);
			Integer sortValue2 = headerSortPriorities.getOrDefault(name2, defaultHeaderSortPriority);
			// Subtraction cannot overflow here, since every priority is a small positive number.
			return sortValue1.intValue()-sortValue2.intValue();
		}
	}

	/**
	 * With this constructor proxy settings come from the preferences of main, and the HTTPS helper
	 * is fetched from main at connect time.
	 */
	public CustomURLStreamHandlerFactory(Main main) {
		this.main = main;
	}

	/**
	 * With this constructor main stays null, so connections never read proxy settings and always
	 * use this helper for TLS.
	 */
	public CustomURLStreamHandlerFactory(HttpsHelper httpsHelper) {
		this.httpsHelper = httpsHelper;
	}

	private void setDefaultHeaders(URL url, HttpURLConnection conn) {
		String hostStr = url.getHost();
		int port = url.getPort();
		boolean usesDefaultPort = port<=0;
		hostStr = (usesDefaultPort? hostStr : hostStr+":"+port);
		// always add Host header
		conn.setRequestProperty("Host", hostStr);
 		// ask the server to close the connection after the response
 		conn.setRequestProperty("Connection", "close");
	}

	public static void setDefaultAgent(String agentInfo) {
		DEFAULT_AGENT = agentInfo;
	}

	/**
	 * Joins the values of every stored cookie that canSendTo accepts into one Cookie header;
	 * values "a=1" and "b=2" give "a=1; b=2". No header is added when none match.
	 */
	private void writeCookieHeaders(URL url, List<Header> headers) throws IOException {
		// append any cookie values that match this desired recipient
		StringBuilder cookieStr = new StringBuilder();
		for (MDCookie cookie: cookies) {
			if (cookie.canSendTo(url)) {
				if (cookieStr.length()>0) {
					cookieStr.append("; ");
				}
				cookieStr.append(cookie.toClientHeaderValue());
			}
		}
		if (cookieStr.length()>0) {
			// add the cookie header!
			headers.add(new Header("Cookie", cookieStr.toString()));
		}
	}

	/**
	 * Runs after every block of response headers, redirects included, so cookies set by one hop
	 * are sent on the next request.
	 */
	private void getCookieHeaders(URL url, Headers headers) {
		for (Header hdr: headers) {
			// find any set-cookie headers
			if (hdr.name.equalsIgnoreCase("Set-Cookie")) {
				// parse it!
				try {
					MDCookie cookie = MDCookie.loadFromResponse(url, hdr.value);
					if (cookie==null) {
						continue;
					}
					// remove any cookies that this is intended to override
					for (int i=this.cookies.size()-1; i>=0; i--) {
						MDCookie oldCookie = this.cookies.get(i);
						if (cookie.overrides(oldCookie)) {
							this.cookies.remove(oldCookie);
						}
					}
					// add the new cookie
					this.cookies.add(cookie);
				} catch (Exception e) {
					// A cookie that fails to parse is logged and skipped; the remaining Set-Cookie
					// headers are still processed.
					System.err.println("Error setting cookie: "+e);
				}
			}
		}
	}

	/**
	 * Only http and https get this class's connections; any other protocol is opened through the
	 * URL's own handler.
	 */
	public URLConnection openConnection(URL url) throws IOException {
		String protocol = url.getProtocol().toLowerCase();
		if (protocol.equals("http")) {
			return (new HttpURLConnectionHandler()).openConnection(url);
		} else if (protocol.equals("https")) {
			return (new HttpsURLConnectionHandler()).openConnection(url);
		} else {
			return url.openConnection();
		}
	}

	/**
	 * Returning null tells java.net.URL to use its built-in handler for that protocol.
	 */
	public URLStreamHandler createURLStreamHandler(String protocol) {
		if (protocol.toUpperCase().equals("HTTP")) {
			return new HttpURLConnectionHandler();
		} else if (protocol.toUpperCase().equals("HTTPS")) {
			return new HttpsURLConnectionHandler();
		} else {
			return null;
		}
	}

	private class HttpURLConnectionHandler extends URLStreamHandler {

		public URLConnection openConnection(URL url) {
			return new HttpURLConnectionImpl(url);
		}
	}

	private class HttpsURLConnectionHandler extends URLStreamHandler {
		public  URLConnection openConnection(URL url) {
			return new HttpsURLConnectionImpl(url);
		}

		@Override
		protected URLConnection openConnection(final URL url, final Proxy p)
		throws IOException {
			return new HttpsURLConnectionImpl(url, p);
		}
	}

	/**
	 * requestHeaders holds what is sent and headers what is received; bos buffers the request body
	 * until connect, and redirections counts hops for this connection.
	 */
	private class HttpURLConnectionImpl extends HttpURLConnection {

		protected Socket socket;
		protected InputStream in;
		protected OutputStream out;
		protected ByteArrayOutputStream bos = null;
		protected int redirections = 0;
		protected Headers headers;
		protected Headers requestHeaders;
		private boolean begunResponse = false;
		private String proxyHost = null;
		private String proxyAuth = null;
		private int proxyPort = 80;

		/** allow using a proxy */
		HttpURLConnectionImpl(final URL url, final Proxy p) {
			// A proxy is used only when main is present and the given Proxy is of type HTTP;
			// otherwise proxyHost stays null and usingProxy is false.
			super(url);
			if (main!=null) {
				UserPreferences prefs = main.getPreferences();
				proxyAuth =null; 
				if ((p!=null) && (p.type()==Proxy.Type.HTTP)) {
					proxyHost = prefs.getSetting("net.proxy_host", "127.0.0.1");
					proxyPort = prefs.getIntSetting("net.proxy_port", 80);
					if (prefs.getBoolSetting("net.auth_proxy", false)) {

						String proxyUser = prefs.getSetting("net.proxy_user", "");
						String proxyPass = prefs.getSetting("net.proxy_pass", "");
						// Credentials are joined as "user:pass" and Base64-encoded for a Basic
						// Proxy-Authorization header.
						proxyAuth = StringUtils.base64Encode(proxyUser+":"+proxyPass);
					}
				}
			}
			this.headers = new Headers();
			this.requestHeaders = new Headers();
			setDefaultHeaders(url, this);
		}

		/**
		 * Indicates if the connection is going through a proxy.
		 * @see java.net.URLConnection#usingProxy()
		 */ 
		public boolean usingProxy() { 
			return !StringUtils.isBlank(proxyHost);
		}

		public HttpURLConnectionImpl(URL url) {
			// Proxy.NO_PROXY is of type DIRECT, so connections made this way never go through a
			// proxy.
			this(url, Proxy.NO_PROXY);
		}

		protected int getDefaultPort() {
			return 80;
		}

		public void setRequestProperty(String property, String val) {
			// Values go into requestHeaders, which connect writes out, and not into the
			// superclass's request properties.
			this.requestHeaders.put(property, val);
		}

		/**
		 * Opens the socket, then writes request line, headers and body in one go; the response is
		 * not read here but in beginResponse.
		 */
		public synchronized void connect() throws IOException {
			if (this.connected) {
				return;
			}
			this.connected = true;
			this.begunResponse = false;
			if (DEBUG) System.err.println("connecting to: "+this.url+" with method: "+this.method);
			String proxyHost = this.proxyHost;
			int proxyPort = this.proxyPort;
			String proxyAuth = this.proxyAuth;
			boolean usingProxy = !StringUtils.isBlank(proxyHost);
			if (usingProxy) {
				if (proxyPort<=0) {
					// A non-positive port from the preferences falls back to the default port, 80
					// here.
					proxyPort = getDefaultPort();
				}
				System.err.println("connecting through proxy "+proxyHost+":"+proxyPort);
				this.socket = new Socket(proxyHost, proxyPort);
			} else if (this.url.getProtocol().equalsIgnoreCase("https")) {
				// a redirect to https connects over TLS to the https port, checking the host as
				// HttpsURLConnectionImpl does
				SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(this.url.getHost(), (this.url.getPort()==-1?443:this.url.getPort()));
				SSLParameters verifyParams = sslSocket.getSSLParameters();
				verifyParams.setEndpointIdentificationAlgorithm("HTTPS");
				sslSocket.setSSLParameters(verifyParams);
				this.socket = sslSocket;
			} else {
				// getPort() is -1 when the URL names no port, so the default 80 is used.
				this.socket = new Socket(this.url.getHost(), (this.url.getPort()==-1?getDefaultPort():this.url.getPort()));
			}
			if (DEBUG) {
				// if debugging is on, let us take all the time we want
				this.socket.setSoTimeout(300000);
			} else {
				// otherwise wait max 3 minutes
				this.socket.setSoTimeout(180000);
			}
			// create our input streams
			this.in =
					new DataInputStream((DEBUG || DEBUG_STREAM)? new EchoInputStream(this.socket.getInputStream()) : this.socket.getInputStream());
			this.out = this.socket.getOutputStream();
			if (DEBUG_STREAM) {
				this.out = new EchoOutputStream(this.out);
			}
			// write the headers
			StringBuilder msg = new StringBuilder();
			if (usingProxy) {
				msg.append(this.method).append(" ").append(this.url).append(" HTTP/").append(HTTP_PROTO_VERSION).append("\r\n");
				msg.append("Host: ").append(this.url.getHost()).append("\r\n");
				if (proxyAuth != null) {
					msg.append("Proxy-Authorization: Basic ").append(proxyAuth).append("\r\n");
				}
			} else {
				String file = this.url.getFile();
				if (file==null || file.trim().length()<=0) {
					file = "/";
				}
				msg.append(this.method).append(" ").append(file).append(" HTTP/").append(HTTP_PROTO_VERSION).append("\r\n");
			}
			byte[] postData = null;
			// A POST, or any request with buffered bytes, gets a Content-Length: a 12-byte body
			// gives "12", a POST with nothing written gives "0".
			if (this.method.equals("POST") || (this.bos!=null && this.bos.size()>0)) {
				// POST specific headers
				postData = (this.bos!=null? this.bos.toByteArray(): new byte[0]);
				this.requestHeaders.put("Content-Length", String.valueOf(postData.length));
			}
			// get the headers and add any cookie headers
			List<Header> sortedHeaders = new ArrayList<>(this.requestHeaders);
			writeCookieHeaders(url, sortedHeaders);
			// A host-specific order wins over "*"; the lookup key is the lowercased host.
			HeaderComparator headerComparator = headerSortingByHost.get(this.url.getHost().toLowerCase());
			if (headerComparator==null) {
				headerComparator = headerSortingByHost.get("*");
			}
			if (headerComparator!=null) {
				sortedHeaders.sort(headerComparator);
			}
			for (Header hdr : sortedHeaders) {
				msg.append(hdr.name).append(": ").append(hdr.value).append("\r\n");
			}
			msg.append("\r\n");
			// The blank line just appended ends the header block; only after it does the body
			// follow.
			byte[] headerBytes = msg.toString().getBytes(StandardCharsets.UTF_8);
			this.out.write(headerBytes);

			if (DEBUG && !DEBUG_STREAM) {
				System.err.println("Connecting with http headers:");
				System.err.write(headerBytes);
				System.err.println("---end headers");
			}

			if (postData != null) {
				this.out.write(postData);
			}
			this.out.flush();
		}

		/**
		 * Reads the whole header block once per request; the begunResponse flag makes later calls
		 * return at once until a redirect resets it.
		 */
		private synchronized void beginResponse() throws IOException {
			if (this.begunResponse) {
				return;
			}
			this.begunResponse = true;
			// read the response headers
			String inp, key, val;
			boolean gotResponseHeaders = false;
			// Repeats while the status is 100, so an interim Continue response is skipped and the
			// final status is the one kept.
			while (!gotResponseHeaders) {
				// read the initial line which contains the response code
				inp = IOUtils.readline(this.in);
				// skip blank lines
				while (inp!=null && inp.trim().length()<=0) {
					inp = IOUtils.readline(this.in);
				}
				if (inp==null) {
					throw new IOException("Connection dropped by server");
				}
				// break line on whitespace
				inp = inp.trim();
				// Reset before parsing so a malformed line never leaves values from an earlier
				// response.
				this.responseCode = -1;
				this.responseMessage = "";
				
				// "HTTP/1.1 404 Not Found" splits into version "HTTP/1.1", code 404 and message
				// "Not Found"; "HTTP/1.1 204" has no second space, so the code is the rest of the
				// line and the message is empty.
				int idx = inp.indexOf(' ');
				if (idx<0) {
					throw new IOException("Invalid HTTP response: "+inp);
				}
				String httpVersion = inp.substring(0, idx);
				int startIdx = idx+1;
				idx = inp.indexOf(' ', idx+1);
				String responseCodeStr = (idx<0? inp.substring(startIdx) : inp.substring(startIdx, idx)).trim();
				// A non-numeric code makes parseInt throw NumberFormatException.
				this.responseCode = Integer.parseInt(responseCodeStr);
				if (idx>=0) {
					startIdx = idx+1;
					this.responseMessage = inp.substring(startIdx);
				} else {
					this.responseMessage = "";
				}
				// Header lines are read up to the empty line that ends the block; names are
				// trimmed and lowercased, values trimmed.
				while ((inp = IOUtils.readline(this.in))!=null) {
					if (inp.equals("")) {
						break;
					}
					int colIdx = inp.indexOf(":");
					if (colIdx>=0) {
						key = inp.substring(0, inp.indexOf(":"));
						val = inp.substring(inp.indexOf(":")+1);
						// store header names in lower case
						this.headers.put(key.trim().toLowerCase(), val.trim());
					} else {
						// A line with no colon is kept as a header name with an empty value.
						this.headers.put(inp.trim(), "");
					}
				}
				// Reaching end of stream before the empty line means the header block never
				// finished.
				if (inp==null) {
					throw new IOException("Unexpected end of HTTP headers");
				}
				getCookieHeaders(url, headers);
				gotResponseHeaders = responseCode!=100;
			}
			// check the transfer encoding before the content encoding since it wraps the content encoding
			// if we have chunked transfer mode, convert it to a regular InputStream
			if (this.headers.get("transfer-encoding", "").equalsIgnoreCase("chunked")) {
				this.in = new ChunkedInputStream(this.in);
				this.headers.removeHeaderWithName("transfer-encoding");
			}
			// This limit wraps the de-chunked stream, so for gzip bodies it counts compressed
			// bytes, before decompression is layered on top.
			String contentLengthStr = this.headers.get("content-length", null);
			if (contentLengthStr!=null) {
				// wrap the stream in a limited input stream
				long contentLength = Long.parseLong(contentLengthStr);
				this.in = new LimitedInputStream(this.in, contentLength);
			}
			// check the response content encoding
			String contentEncoding = this.headers.get("content-encoding", "");
			// After the stream is wrapped the header is removed, so readers of the headers are not
			// told to decode the body a second time.
			if (contentEncoding.equalsIgnoreCase("gzip")) {
				this.in = new GZIPInputStream(this.in);
				this.headers.removeHeaderWithName("content-encoding");
			} else if (contentEncoding.equals("deflate")) {
				this.in = new InflaterInputStream(this.in, new Inflater());
				this.headers.removeHeaderWithName("content-encoding");
			}
			String locationHeader = this.headers.get("location");
			// getFollowRedirects is HttpURLConnection's global setting; a 3xx without a Location
			// header is returned to the caller as is.
			if (getFollowRedirects() && responseCode>=300 && responseCode<400 && locationHeader!=null) {
				// this is a redirect! Oh joy!

				// location is the new URL to look at!
				URL newURL = new URL(this.url, this.headers.get("location"));
				if (DEBUG) System.err.println("asked to redirect from "+this.url+" to "+newURL+" based on header: "+this.headers.get("location"));
				// A redirect from https to any other protocol throws instead of being followed.
				if (url.getProtocol().equals("https") && !newURL.getProtocol().equals("https") ) {
					throw new SecurityException("Server sent redirect from a secure connection to a non-secure connection. Stopping");
				}
				// swap over to the new URL!
				this.url = newURL;
				// effectively convert to a GET request
				this.method = "GET";
				// The body is dropped and Content-Length removed, so the redirected request goes
				// out as a GET with no body.
				this.bos = null;
				// remove the Content-Length header if present
				this.requestHeaders.remove("Content-Length");
				this.redirections++;
				if (this.redirections>MAX_REDIRECTS) {
					throw new IOException("Too many URL redirections ("+this.redirections+")");
				}
				// stage up for the next request
				this.responseCode = 205;
				this.responseMessage = "";
				this.headers.clear();
				// Refreshes Host, and Connection, for the new URL, which may name a different host
				// or port.
				setDefaultHeaders(this.url, this);
				this.connected = false;
				this.begunResponse = false;
				// Dispatches through the object's own connect, so an HTTPS connection reconnects
				// over TLS with its own code.
				connect();
				beginResponse();
			}
		}

		/**
		 * Each response getter triggers connect and beginResponse; both return at once after their
		 * first run.
		 */
		public int getResponseCode() throws IOException {
			connect();
			beginResponse();
			return this.responseCode;
		}

		/** get the specific response message */
		public String getResponseMessage() throws IOException {
			connect();
			beginResponse();
			return this.responseMessage;
		}

		public String getHeaderField(String key) { 
			super.getHeaderField(key);
			try {
				// Any failure while connecting or reading the response is swallowed and reported
				// as a null value.
				connect();
				beginResponse();
			} catch(Exception e) {
				return null;
			}
			String val = this.headers.get(key);
			return val;
		}

		@Override
		public Map<String, List<String>> getHeaderFields() {
			Map<String, List<String>> fields = new HashMap<String, List<String>>();
			for (Header hdr: this.headers) {
				if (hdr==null) {
					continue;
				}
				fields.computeIfAbsent(hdr.name, k -> new ArrayList<String>()).add(hdr.value);
			}
			return fields;
		}
		
		public String getHeaderFieldKey(int i) { 
			// Like getHeaderField(int), this reads only headers already parsed and does not
			// trigger a connection.
			if (i>=0 && i<headers.size()) {
				return headers.get(i).name;
			}
			return null;
		}
		
		/**
		 * Returns the value of the response header at the given index.
		 * @param i   the index of the response header
		 * @return    the value of that header, or {@code null} if the
		 *            index is out of range
		 */
		public String getHeaderField(int i) {
			if (i>=0 && i<headers.size()) {
				return headers.get(i).value;
			}
			return null;
		}

		/**
		 * Errors are printed and not thrown; with no content-type header the result falls back to
		 * "text/html".
		 */
		public String getContentType() {
			try {
				connect();
				beginResponse();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			String val = getHeaderField("content-type");
			if (val==null) {
				return "text/html";
			}
			return val;
		}

		/**
		 * The body is buffered in memory and sent by connect, so it must be written before any
		 * response getter runs; bytes written later are never sent. Asking for the stream turns a
		 * GET into a POST.
		 */
		public synchronized OutputStream getOutputStream() throws IOException {
			if (this.bos==null) {
				this.bos = new ByteArrayOutputStream();
			}
			if ("GET".equals(this.method)) {
				this.method = "POST";
			}
			return this.bos;
		}

		/**
		 * The returned stream carries the layers set up in beginResponse: chunk decoding, the
		 * Content-Length limit and gzip or deflate decoding.
		 */
		public synchronized InputStream getInputStream() throws IOException {
			connect();
			beginResponse();
			return this.in;
		}

		public void disconnect() {
			try {
				// Any error, including the NullPointerException thrown when no socket was ever
				// opened, is ignored.
				this.socket.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Differs from its parent only in default port 443 and in a connect that opens TLS, tunnelling
	 * through the proxy when one is set.
	 */
	private class HttpsURLConnectionImpl extends HttpURLConnectionImpl {

		@Override
		protected int getDefaultPort() {
			return 443;
		}

		HttpsURLConnectionImpl(URL url) {
			this(url, Proxy.NO_PROXY);
		}

		HttpsURLConnectionImpl(URL url, final Proxy p) {
			super(url, p);
		}
		
		/**
		 * Builds the whole request first and opens the socket second; the response is then read by
		 * the inherited beginResponse.
		 */
		public synchronized void connect() throws IOException {
			if (this.connected) {
				return;
			}
			if (DEBUG) System.err.println("connecting to: "+this.url+" with method: "+this.method);
			try {
				// same code as for http - should be refactored
				String file = url.getFile();
				if (file==null || file.trim().length()<=0) {
					file = "/";
				}
				StringBuilder msg = new StringBuilder();
				msg.append(this.method).append(" ").append(file).append(" HTTP/").append(HTTP_PROTO_VERSION).append("\r\n");

				byte[] postData = null;
				if (this.method.equals("POST") || (this.bos!=null && this.bos.size()>0)) {
					// POST specific headers
					postData = (this.bos!=null? this.bos.toByteArray(): new byte[0]);
					this.requestHeaders.put("Content-Length", String.valueOf(postData.length));
				}
				// get the headers and add any cookie headers
				List<Header> sortedHeaders = new ArrayList<>(this.requestHeaders);
				writeCookieHeaders(url, sortedHeaders);
				HeaderComparator headerComparator = headerSortingByHost.get(this.url.getHost().toLowerCase());
				if (headerComparator==null) {
					headerComparator = headerSortingByHost.get("*");
				}
				if (headerComparator!=null) {
					sortedHeaders.sort(headerComparator);
				}
				for (Header hdr : sortedHeaders) {
					msg.append(hdr.name).append(": ").append(hdr.value).append("\r\n");
				}
				// The factory's own helper wins; otherwise main's helper is used, and with neither
				// the default SSLSocketFactory is used.
				HttpsHelper h = httpsHelper;
				if (h==null) {
					h = (CustomURLStreamHandlerFactory.this.main!=null? CustomURLStreamHandlerFactory.this.main.getHttpsHelper() : null);
				}
				Socket sslSocket = null;
				int port = this.url.getPort();
				if (port<=0) {
					port = getDefaultPort();
				}
				Socket tunnel = null;
				// The CONNECT request names host:port, e.g. "CONNECT h:443 HTTP/1.1", and sends
				// the proxy credentials when set.
				if (usingProxy()) {
					// through the proxy: ask it to CONNECT to the host, then run TLS over that tunnel
					tunnel = new Socket(super.proxyHost, super.proxyPort);
					String hostPort = this.url.getHost()+":"+port;
					StringBuilder connectMsg = new StringBuilder("CONNECT "+hostPort+" HTTP/"+HTTP_PROTO_VERSION+"\r\nHost: "+hostPort+"\r\n");
					if (super.proxyAuth != null) {
						connectMsg.append("Proxy-Authorization: Basic ").append(super.proxyAuth).append("\r\n");
					}
					tunnel.getOutputStream().write(connectMsg.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
					tunnel.getOutputStream().flush();
					// the status line, then the proxy's headers up to the blank line before the tunnel
					String statusLine = IOUtils.readline(tunnel.getInputStream());
					// Reads and discards the proxy's header lines up to the blank line, so the TLS
					// handshake starts on the tunnel's first raw byte.
					for (String line = statusLine; line!=null && line.length()>0; line = IOUtils.readline(tunnel.getInputStream())) {
					}
					// "HTTP/1.1 200 Connection established" splits to a second token of "200" and
					// passes; "HTTP/1.1 407 Proxy Authentication Required" fails, closes the
					// tunnel and throws.
					String[] status = (statusLine==null? "" : statusLine.trim()).split(" +");
					if (status.length<2 || !status[1].equals("200")) {
						tunnel.close();
						throw new IOException("Unable to tunnel through proxy "+super.proxyHost+":"+super.proxyPort+": "+statusLine);
					}
				}
				if (h==null) {
					// With a tunnel, the layered createSocket is passed autoClose true, so closing
					// the TLS socket also closes the tunnel; endpoint identification then checks
					// the certificate against the host name.
					sslSocket = (tunnel==null? SSLSocketFactory.getDefault().createSocket(this.url.getHost(), port)
							: ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(tunnel, this.url.getHost(), port, true));
					// verify that the server certificate matches the host name
					SSLParameters verifyParams = ((SSLSocket) sslSocket).getSSLParameters();
					verifyParams.setEndpointIdentificationAlgorithm("HTTPS");
					((SSLSocket) sslSocket).setSSLParameters(verifyParams);
				} else {
					sslSocket = (tunnel==null? h.getSSLSocket(this.url.getHost(), port) : h.getSSLSocket(this.url.getHost(), port, tunnel));
				}
				// Unlike plain HTTP, every TLS socket here gets a 60 second read timeout, whether
				// or not DEBUG is set.
				sslSocket.setSoTimeout(60000); // set the socket timeout to 1 minute
				this.socket = sslSocket;
				if (DEBUG) {
					final SSLSocket tls = (SSLSocket) sslSocket;
					// get some info on the secure socket
					final SSLSession session = tls.getSession();
					final SSLSession hsSession = tls.getHandshakeSession();
					final SSLParameters params = tls.getSSLParameters();

					System.err.println(" remote address:"+tls.getRemoteSocketAddress());
					System.err.println(" application protocol:"+tls.getApplicationProtocol());
					System.err.println(" handshake app protocol:"+tls.getHandshakeApplicationProtocol());
					System.err.println(" enabled protocols:"+Arrays.asList(tls.getEnabledProtocols()));
					System.err.println(" enabled cipher suites:"+List.of(tls.getEnabledCipherSuites()));
					System.err.println(" ssl parameters:"+params);
					System.err.println(" send buffer size:"+tls.getSendBufferSize());

					for (final SocketOption<?> opt: tls.supportedOptions()) {
						System.err.println("  option: "+opt+" = "+tls.getOption(opt));
					}
				}
				this.out = sslSocket.getOutputStream();
				if (DEBUG_STREAM) {
					this.out = new EchoOutputStream(this.out);
				}
				// connected turns true only once the socket is open, so a failure while opening it
				// leaves the connection free to retry.
				this.connected = true;
				msg.append("\r\n");
				byte[] headerBytes = msg.toString().getBytes(StandardCharsets.UTF_8);
				this.out.write(headerBytes);

				if (DEBUG && !DEBUG_STREAM) {
					System.err.println("Connecting with https headers:");
					System.err.write(headerBytes);
					System.err.println("---end headers");
				}

				if (postData != null) {
					this.out.write(postData);
				}
				this.out.flush();
				// Input is wrapped only after the request is flushed, and is wrapped in
				// EchoInputStream under either debug flag.
				this.in =
						new DataInputStream((DEBUG || DEBUG_STREAM)? new EchoInputStream(sslSocket.getInputStream()) : sslSocket.getInputStream());

			} catch (Exception e) {
				// Any other exception, such as one raised by the helper, is rethrown as an
				// IOException carrying its toString text.
				if (e instanceof IOException) {
					throw (IOException)e;
				} else {
					throw new IOException(String.valueOf(e));
				}
			}
		}
	}
}
