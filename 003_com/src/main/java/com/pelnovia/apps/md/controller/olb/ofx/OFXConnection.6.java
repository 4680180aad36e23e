/*
 * Builds OFX requests, posts them over HTTP and parses the replies into OFXTag trees; it also
 * copies transfer-account and security-list fields from parsed replies into model objects. A
 * request tag goes to the first sendMessage. That method writes either an OFX 1.x SGML header or
 * an OFX 2.x XML header, then the tag body. The second sendMessage encodes the text and configures
 * the connection from service parameters and stored cookies. It posts the bytes, stores any
 * returned cookies and hands the response stream to readResponse. readResponse detects the header
 * style and character encoding before OFXParser builds the tree. lastTxnID and the service's saved
 * transaction ID are updated under this object's lock, so each request's OLDFILEUID is the
 * previous request's NEWFILEUID.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineBankAcctToInterface;
import com.zaltaria.pelnovia.model.OnlineCCAcctToInterface;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.online.OnlineBankingUI;
import com.zaltaria.util.IOUtils;
import com.pelnovia.apps.md.controller.olb.CustomURLStreamHandlerFactory;
import com.pelnovia.apps.md.controller.olb.HttpsHelper2;
import com.pelnovia.apps.md.controller.olb.MDCookie;
import com.pelnovia.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class OFXConnection
{
	/**
	 * Either flag turns on stderr dumps of the request headers, the request body with USERPASS
	 * masked, the response headers and the parsed reply; both are static, so they affect every
	 * instance.
	 */
	public static boolean DEBUG = false;
	public static boolean DEBUG_MESSAGES = false;

	/**
	 * Asked by processSecurityList to match each incoming security against the user's data.
	 */
	private OnlineBankingUI ui;

	/**
	 * Supplies request parameters, the persisted transaction ID and the book whose local storage
	 * holds cookies; sendMessage calls it without a null check, so it must be set before sending.
	 */
	private OnlineService service;

	/**
	 * Written as the ENCODING value of OFX 1.x headers; readResponse gives an incoming USASCII
	 * value special handling through CHARSET.
	 */
	private String encoding = "USASCII";

	/**
	 * NEWFILEUID of the last request sent with fileuid set, echoed as the next OLDFILEUID, or NONE
	 * while null; it is read and replaced inside synchronized(this).
	 */
	private String lastTxnID = null;

	/**
	 * Formats the Date header in the JVM default zone unless force_gmt_timezone switches it to
	 * GMT; that switch persists for later requests on this instance.
	 */
	private final SimpleDateFormat httpDateFmt = new SimpleDateFormat( "EEE, dd LLL yyyy HH:mm:ss zzz" );
	
	/**
	 * When non-null, receives a transcript of each request, with the password masked, and of the
	 * parsed response.
	 */
	private Writer debugOut = null;

	private void receiveCCAcctTo(OFXTag info, OnlineCCAcctToInterface acctToInfo)
	{
		// A missing CCACCTTO element is recorded as absence rather than skipped, so a stale flag
		// from earlier data is cleared.
		acctToInfo.setHasCCAcctTo(info != null);
		if (info == null)
			return; // if no CCACCTTO element then done

		// The card account number is trimmed before storage; the other fields read here are stored
		// as received.
		acctToInfo.setToCCAccountNum(info.getStrSubTag("ACCTID", null).trim());
	}
	
	private void updateBankAcctToInfo(OFXTag bankAcctTo, OnlineBankAcctToInterface acctToObj) {
		// As with the card account, the presence flag is written before the early return so that
		// absence is recorded explicitly.
		acctToObj.setHasBankAcctTo( bankAcctTo != null );
	    if ( bankAcctTo == null ) return;               // if no BANKACCTTO element then done

	    // TODO: BANKID, BRANCHID, and ACCTTYPE fields are required, so if null value returned
	    // then assume missing value and throw exception or display error
	    acctToObj.setAcctToBankID( bankAcctTo.getStrSubTag( "BANKID", null ) );
	    acctToObj.setAcctToBranchID( bankAcctTo.getStrSubTag( "BRANCHID", null ) );
	    acctToObj.setAcctToAcctID( bankAcctTo.getStrSubTag( "ACCTID", null ) );
	    // ACCTTYPE2 wins when present; otherwise ACCTTYPE is used, and a null is stored if neither
	    // exists.
	    if( bankAcctTo.hasSubTag( "ACCTTYPE2" ) ) acctToObj.setAcctToType( bankAcctTo.getStrSubTag( "ACCTTYPE2", null ) );
	    else acctToObj.setAcctToType( bankAcctTo.getStrSubTag( "ACCTTYPE", null ) );

	    // extended payment fields
	    acctToObj.setAcctToKey( bankAcctTo.getStrSubTag( "ACCTKEY", null ) );
	    // The extended fields are copied only when the EXTBANKACCTTO child exists, so getSubTag
	    // below cannot return null.
	    acctToObj.setHasExtendedAcctToInfo( bankAcctTo.hasSubTag( "EXTBANKACCTTO" ) );
	    if( acctToObj.getHasExtendedAcctToInfo() ) {
	        OFXTag e = bankAcctTo.getSubTag( "EXTBANKACCTTO" );
	        acctToObj.setAcctToBankName( e.getStrSubTag( "BANKNAME", null ) );
	        acctToObj.setAcctToBankBranch( e.getStrSubTag( "BANKBRANCH", null ) );
	        acctToObj.setAcctToBankCity( e.getStrSubTag( "BANKCITY", null ) );
	        acctToObj.setAcctToBankPostal( e.getStrSubTag( "BANKPOSTALCODE", null ) );
	        acctToObj.setAcctToPTTAcctID( e.getStrSubTag( "CHE.PTTACCTID", null ) );
	    }
		
	}

	/** Process a list of security definitions */
	private void processSecurityList( OFXTag secList )
	{
	    // process each SECLIST entry
	    if( secList == null ) return;                   // if no SECLIST element then done
	    // Each SECLIST child is examined; entries lacking SECINFO or SECID are skipped silently
	    // rather than failing the whole list.
	    for( int i = 0; i < secList.getSubTagCount(); i++ ) {
	        OFXTag e = secList.getSubTag( i );
	        OFXTag sinfo = e.getSubTag( "SECINFO" );

	        if( sinfo == null ) continue;

	        OFXTag sid = sinfo.getSubTag( "SECID" );
	        if( sid == null ) continue;

	        // get and match security from security list
	        final String UniqueIDPart = sid.getStrSubTag( "UNIQUEID", "" );
	        // Missing identifiers default to empty strings and a missing name to "?", so
	        // matchSecurity never receives null from these lookups.
	        final String UniqueIDType = sid.getStrSubTag( "UNIQUEIDTYPE", "" );
	        final String secname = sinfo.getStrSubTag( "SECNAME", "?" );
	        
	        // A null result means no match was made, and the entry contributes nothing.
	        CurrencyType mdSec = ui.matchSecurity(service, UniqueIDPart, UniqueIDType, secname );

	        // only add ticker value from OL if our value is not set
	        if( mdSec != null && StringUtils.isBlank( mdSec.getTickerSymbol() ) ) {
	            String olTicker = sinfo.getStrSubTag( "TICKER", null );
	            // A ticker the user already set is never overwritten; a blank incoming ticker is
	            // ignored.
	            if( !StringUtils.isBlank( olTicker ) ) mdSec.setTickerSymbol( olTicker.trim() );
	        }
	    }
	}

	 /** fetch a unique Host identifier to make txnIDs unique */
	private static final String getHostID() {
	    // The three defaults stand in only when a property is absent, so the hash input is never
	    // null.
	    String uname = System.getProperty( "user.name", "un" );
	    String uhome = System.getProperty( "user.home", "uh" );
	    String udir = System.getProperty( "user.dir", "ud" );
	    // The cast keeps only the low 32 bits of the clock, which is enough for mixing.
	    int rnd = (int)System.currentTimeMillis();
	    String[] tmp = { uname + uhome + udir };
	    // The array has one element, so the concatenated string's hash is added exactly once.
	    for( int i = 0; i < tmp.length; i++ ) {
	        rnd += tmp[i].hashCode();
	    }
	    // Integer.toHexString prints the value as unsigned, so neither part contains '-', for
	    // example "7f3a01c2_ffe01b44"; getFileID relies on that when it splits on the first '-'.
	    return Integer.toHexString( new Random().nextInt() ) + "_" + Integer.toHexString( rnd );
	}
	
	 /** Get a unique transaction ID */
	private final synchronized String getFileID() {
	    
	    String hostID = null;
	    long txnID = 0;

	    // Without a service there is nowhere to persist the counter, so no ID is produced.
	    if (service == null)
	        return null;

	    // The saved ID survives between sessions, so numbering continues across runs.
	    String rawID = service.getLastTransactionID();
	    if (rawID != null) {
	        // found previously saved transaction ID, increment for a new unique ID
	        
	        // the txnIDs are formatted as "0-[hostid]-[txnid]".  The leading "0-" is
	        // stripped without being verified.  Everything up to the first '-' is the
	        // hostID and the rest is the txnID.
	        
	        if ( rawID.startsWith("0-") ) {
	            // Trace: "0-7f3a_ffe0-41" becomes "7f3a_ffe0-41"; the split below gives hostID
	            // "7f3a_ffe0" and txnID 42, producing "0-7f3a_ffe0-42".
	            rawID = rawID.substring(2);
	        }
	        
	        int index = rawID.indexOf( '-' );
	        if ( index >= 0 ) {
	            // the hostID is everything up to the first '-', the rest is the txnID
	            hostID = rawID.substring( 0, index );
	            rawID = rawID.substring( index );
	            // substring(index) keeps the dash, so it is dropped here before parsing.
	            if ( rawID.startsWith("-") ) rawID = rawID.substring( 1 );
	            try {

	                // A negative stored count is made positive before the increment; on a parse
	                // failure txnID stays 0, but the hostID is kept.
	                txnID = Math.abs( Long.parseLong( rawID.trim() ) ) + 1;

	            } catch ( Exception e ) {
	                // if an error occurred while parsing long, something is wrong
	                System.err.println( "Error parsing txn ID string: " + e );
	                e.printStackTrace( System.err );
	            }
	        } else {
	            // we don't have the txnID, just use the string as the hostID
	            hostID = rawID;
	        }

	    } else {
	        // no previously saved transaction ID, create new unique ID
	        hostID = getHostID();
	        // A freshly generated host starts its counter at 0.
	        txnID = 0;
	    }

	    // build transaction ID as 0-hostID-txnID
	    String txnIDString = "0" + "-" + hostID + "-" + txnID;
	    
	    // update new ID in the service, then use it
	    service.setLastTransactionID(txnIDString);
	    // The service holds the new ID before it is returned, so the next call increments from it
	    // even if this request later fails.
	    return txnIDString;
	}

	
	private OFXTag sendMessage(URL url, String version, OFXTag requestTag, boolean fileuid )
			throws Exception
			{

		// The flag lives in a JVM-wide system property keyed by host; writing "no" in the other
		// case clears a "yes" left over from an earlier request to the same host.
		if (service != null && service.useTerribleTLSV1Hack())
			System.setProperty("terrible_ssl_hack_onlyv1_"+ url.getHost(), "yes" );
		else System.setProperty("terrible_ssl_hack_onlyv1_"+ url.getHost(), "no" );

		StringWriter out = new StringWriter();

		// Write the OFX header.
		if (version.startsWith("1"))
		{
			// Versions starting with "1", such as "102", get the colon-separated SGML header; any
			// other version, such as "200", gets the XML processing-instruction header.
			out.write("OFXHEADER:100\r\n");
			out.write("DATA:OFXSGML\r\n");
			out.write("VERSION:" + version + "\r\n");
			out.write("SECURITY:NONE\r\n");
			out.write("ENCODING:" + this.encoding + "\r\n");
			// CHARSET 1252 matches the Cp1252 encoding the second sendMessage uses for the bytes.
			out.write("CHARSET:1252\r\n");
			out.write("COMPRESSION:NONE\r\n");

			// Holding the lock across reading lastTxnID, generating the next ID and writing both
			// values keeps concurrent sends from reusing an ID or breaking the old/new chain.
			synchronized (this) {
				if (fileuid) {
					out.write("OLDFILEUID:" + (this.lastTxnID == null ? "NONE" : this.lastTxnID ) + "\r\n");
					this.lastTxnID = getFileID();
					out.write("NEWFILEUID:" + this.lastTxnID + "\r\n");
				}
				else
				{
					out.write("OLDFILEUID:NONE\r\n");
					out.write("NEWFILEUID:NONE\r\n");
				}
			}

			// The blank line ends the SGML header; the body follows directly.
			out.write("\r\n");
			requestTag.writeWithNewLines(out);
		}
		else {
			out.write("<?xml version=\"1.0\"?>\r\n");
			out.write("<?OFX OFXHEADER=\"200\" ");
			out.write("VERSION=\"" + version + "\" ");
			out.write("SECURITY=\"NONE\" ");
			synchronized (this) {
				if (fileuid) {
					out.write("OLDFILEUID=\"" + (this.lastTxnID == null ? "NONE" : this.lastTxnID ) + "\" ");
					this.lastTxnID = getFileID();
					out.write("NEWFILEUID=\"" + this.lastTxnID + "\"");
				}
				else
				{
					out.write("OLDFILEUID=\"NONE\" ");
					out.write("NEWFILEUID=\"NONE\"");
				}
			}
			out.write("?>\r\n");
			out.write("\r\n");
			requestTag.writeXMLWithNewLines(out);
		}

		// A final CRLF is appended after the serialized body before the text is handed on.
		return sendMessage(url, out.toString() + "\r\n");
			}

	private OFXTag sendMessage(URL url, String ofxRequestString) throws Exception {
	    if ( DEBUG || DEBUG_MESSAGES ) {
	        System.err.println( "Sending message to " + url );
	        System.err.println( ">>>>>>>>\n" );
	    }
	    Writer dout = debugOut;
	    HttpURLConnection con = null;
	    try {
	        // create ByteStreams for connection
	        ByteArrayOutputStream bout = new ByteArrayOutputStream();
	        // The whole request is encoded into memory first, so it is written to the socket in
	        // one piece; characters Cp1252 cannot map are replaced by the encoder.
	        Writer outw = new OutputStreamWriter(bout, "Cp1252");

	        // output the request and get the bytes
	        outw.write(ofxRequestString);
	        outw.flush();
	        byte[] req = bout.toByteArray();

	        // establish connection
	        String requestMethod = "POST";
	
	        // The service is dereferenced here, so a null service fails before any connection is
	        // made.
	        if (service.getBooleanParameter("force_gmt_timezone", false))
	        {
	        	httpDateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
	        }
	        
	        // The flag is passed as the second argument to HttpsHelper2.getOFXConnection for the
	        // main request; the preload always passes false.
	        boolean useOFXCertificates = (service != null) && service.getBooleanParameter("use_ofx_certs", false);
			// optionally load a URL before sending the OFX request
			String preloadURLString = service.getParameter("preload_url", "");
			// A blank preload_url skips this step; a failed preload is logged and the main request
			// still goes ahead.
			if (preloadURLString.trim().length() > 0)
			{
				try {
					URL preloadURL = new URL(preloadURLString);
					HttpURLConnection preloadConn = (HttpURLConnection)HttpsHelper2.getOFXConnection(preloadURL, false);
					// set the basic headers for the preload
					preloadConn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
					preloadConn.setRequestProperty("Date", this.httpDateFmt.format( new Date() ));
					preloadConn.setRequestProperty("Accept-Language", "en-us");
					preloadConn.setRequestProperty("User-Agent", service.getParameter("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_4) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1 Safari/605.1.15"));
					// read the preloaded payload and discard it
					IOUtils.copyStream(preloadConn.getInputStream(), new ByteArrayOutputStream());
				}
				catch (Exception e)
				{
					System.err.println("error preloading URL: " + e);
					e.printStackTrace();
				}
			}
			
	        con = (HttpURLConnection)HttpsHelper2.getOFXConnection(url, useOFXCertificates);
	        // A 3xx reply is not followed; if its body does not parse, the error path reports the
	        // 3xx status.
	        con.setInstanceFollowRedirects(false);

	        List<String> headerOrder = this.service.getStringListParameter("header_order");
	        if ((headerOrder != null) && (headerOrder.size() > 0))
	        {
	        	// The list is registered under the URL's host with CustomURLStreamHandlerFactory,
	        	// after the connection object exists but before any header is set.
	        	CustomURLStreamHandlerFactory.registerHeaderOrder(url.getHost(), headerOrder);
	        }
	        
	        con.setRequestMethod(requestMethod);

	        // default request headers
	        con.setDoOutput( true );
	        con.setDoInput( true );
	        con.setRequestProperty("Content-Type", "application/x-ofx");
	        
	        // Three header profiles are exclusive, and mandt_http_hack is checked first; the
	        // discover profile adds no headers and only logs those already present.
	        if (this.service.getBooleanParameter("mandt_http_hack", false))
	        {
		        con.setRequestProperty("User-Agent", service.getParameter("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_4) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1 Safari/605.1.15"));
		        con.setRequestProperty("Connection", "keep-alive");
		        con.setRequestProperty("Accept-Encoding", "gzip, deflate");
		        con.setRequestProperty("Origin", "null");
		        con.setRequestProperty("Upgrade-Insecure-Requests", "1");
	        }
	        else if (this.service.getBooleanParameter("discover_http_header_hack", false))
	        {
	        	System.err.println("discover hack request properties: " + con.getRequestProperties());
	        }
	        else
	        {
	        	
	        con.setRequestProperty("Accept", "*/*");
	        	
	        con.setRequestProperty("Date", this.httpDateFmt.format( new Date() ));
	        	        
	        // request English responses
	                con.setRequestProperty( "Accept-Language", "en-us" );
	
	            con.setRequestProperty( "User-Agent", service.getParameter( "user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_4) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1 Safari/605.1.15" ) );
	
	    
	        con.setRequestProperty("Cache-Control", "no-cache");
	} 
	
	        // The header value is built from getAppID() and getAppVersion().
	        if ( service.getBooleanParameter( "ofx.use_agg_tag", false ) ) {
	            // identify the aggregator to the server
	            con.setRequestProperty( "X-Aggregator", "Infinite Kind " + getAppID() + " " + getAppVersion() );
	        }
	
	        // add any server cookies to headers
	        boolean sendCookies = service.getBooleanParameter("send_cookies", false);
	        // The same send_cookies flag controls both attaching stored cookies here and saving
	        // the server's cookies after the reply.
	        if (sendCookies)
	        {
	        	
	        	StringBuilder currCookieStr = new StringBuilder();
	        	// Each stored string is parsed against the request URL; unparsable or null entries
	        	// are skipped, and the rest are joined with "; " into one Cookie header.
	        	List<String> cookieStrList = service.getBook().getLocalStorage().getStringList("ofxcookies");
	        	for( String cookieString : cookieStrList) {
	        		try
	        		{
	        			MDCookie cookie = MDCookie.loadFromResponse(url, cookieString);
	        			if (cookie != null)
	        			{
	        		        if (currCookieStr.length() > 0)
	        		        	currCookieStr.append("; ");
	        		        currCookieStr.append(cookie.toClientHeaderValue());
	        			}
	        		}
	        		catch (Exception e)
	        		{
	        			System.err.println("unable to parse stored cookie '" + cookieString + "': " + e);
	        		}
	        	}
	        	if (currCookieStr.length() > 0)
	        		con.setRequestProperty("Cookie", currCookieStr.toString());
	        }
	        
	        // add any custom headers that the server needs
	        for (String serviceParamKey : service.getParameterKeys()) {
	        	// Parameters named "http_header_<Name>" become custom headers; for example
	        	// "http_header_X-Foo"="bar" sends "X-Foo: bar". Blank values are skipped. These
	        	// run last, so they replace any same-named header set above.
	        	if ((serviceParamKey == null) || !serviceParamKey.startsWith("http_header_"))
	        		continue;
	        	String serviceParamVal = service.getParameter(serviceParamKey);
	        	if (serviceParamVal.trim().length() <= 0)
	        		continue;
	        	String headerName = serviceParamKey.substring("http_header_".length());
	            con.setRequestProperty(headerName, serviceParamVal);
	        }
	
	
	        // getOutputStream opens the connection, so every request header must be set before
	        // this line; setting one afterwards throws.
	        con.getOutputStream().write(req);
	        if ( OFXConnection.DEBUG || OFXConnection.DEBUG_MESSAGES ) {
		            Map reqHeaders = con.getRequestProperties();
		            for (Object headerName :  reqHeaders.keySet()) {
		                System.err.println( headerName + ": " + reqHeaders.get(headerName) );
		            }
		            System.err.println( "" );
		            // The mask turns "<USERPASS>secret<" into "<USERPASS>*\n<", so the password
		            // never reaches the log.
		            System.err.println( ofxRequestString.replaceAll("USERPASS>[^<]*<", "USERPASS>*\n<" ) );
		            System.err.println( "<<<<77<<<<" );
		        }
	
	        
	        if( dout != null ) {
	            dout.write( "\n--sending to: " + url + "-----------------------\n" );
	            dout.write( "sent: \n"
	                        + ofxRequestString.replaceAll("USERPASS>[^<]*<", "USERPASS>*\n<" ) );
	            dout.write( "\n--response below---------------------------------------\n" );
	            dout.flush();
	        }
	        con.connect();
	
	        // Reading the status completes the exchange; the code and message are kept for the
	        // error thrown if the body cannot be read.
	        int code = con.getResponseCode();
	        String msg = con.getResponseMessage();
	        if ( OFXConnection.DEBUG || OFXConnection.DEBUG_MESSAGES ) {
	            // list response headers to the error stream
	            System.err.println( "HTTP response headers: " );
	            Map<String, List<String>> hdrs = con.getHeaderFields();
	            for (String key : hdrs.keySet()) {
	                String dStr = key + ": " + hdrs.get(key) + "\n";
	                System.err.print(dStr);
	                if (dout != null)
	                	dout.write(dStr);
	            }
	        }
	        
	        if (sendCookies)
	        {
	        	Map<String, List<String>> hdrs = con.getHeaderFields();
	        	List<MDCookie> newCookies = new ArrayList<MDCookie>();
	            for (String key : hdrs.keySet()) {
	                // The match ignores case; the status line, whose key is null, does not match.
	                if ("Set-Cookie".equalsIgnoreCase(key))
	                {
	                	for (String cookieValue : hdrs.get(key))
	                	{
	                	try
	                	{
	                		// Every value under the Set-Cookie key is taken.
	                		MDCookie cookie = MDCookie.loadFromResponse(url, cookieValue);
		                	// Values the cookie class declines to parse are dropped; a value that
		                	// throws is logged, and the remaining values are still processed.
		                	if (cookie == null)
		                		continue;
		        			newCookies.add(cookie);
	                	}
	                	catch (Exception e)
	                	{
	        				System.err.println("Warning: error processing cookie from OFX response: " + e);
	        			}
	                	}
	                }
	            }
	            
	            // Stored cookies are rewritten only when the reply set at least one cookie.
	            if (newCookies.size() > 0)
	            {
	        		List<String> allCookieStrings = service.getBook().getLocalStorage().getStringList("ofxcookies");
	        		boolean modifiedCookies = false;
	        		// The list is walked backwards so that removing index ii leaves the entries
	        		// still to be visited in place.
	        		for (int ii=allCookieStrings.size() - 1; ii >= 0; ii--)
	        		{
	        			try
	        			{
	        				MDCookie cookie = MDCookie.loadFromStorage(allCookieStrings.get(ii));
	        				if (cookie == null)
	        				{
	        					// remove unreadable cookie from storage
	        					allCookieStrings.remove(ii);
	        				}
	        				else
	        				{
	        					for (MDCookie newCookie : newCookies)
	        					{
	        						// Any stored cookie that a new cookie overrides is removed, so
	        						// each new cookie replaces rather than duplicates its older
	        						// version.
	        						if (newCookie.overrides(cookie))
	        						{
	        							// cookie was overridden - delete from our list
	        							allCookieStrings.remove(ii);
	        						}
	        					}
	        				}
	        			}
	        			catch (Exception e)
	        			{
	        				System.err.println("Warning: error checking for obsoleted local cookies: " + e);
	        			}
	        		}
	        		
	        		// New cookies are appended in storage form, then the whole list replaces the
	        		// stored one.
	        		for (MDCookie newCookie : newCookies)
	        			allCookieStrings.add(newCookie.toServerString());
	
	            	service.getBook().getLocalStorage().put("ofxcookies", allCookieStrings);
	            }
	        }
	        
	        try {
	            if ( OFXConnection.DEBUG || OFXConnection.DEBUG_MESSAGES ) {
	                System.err.println( "Reading message from " + url );
	                System.err.println( ">>>>>>>>\n" );
	            }
	            // read the response
	            OFXTag tagr = readResponse( con.getInputStream() );
	            if ( OFXConnection.DEBUG || OFXConnection.DEBUG_MESSAGES ) {
	                System.err.println( "BEGINRESPONSE>>>>>" );
	                System.err.println( tagr );
	                System.err.println( "<<<<<<<<ENDRESPONSE" );
	                if( dout != null ) {
	                    dout.write( tagr.toNewLineString()
	                                .replaceAll("USERPASS>[^<]*<", "USERPASS>*\n<" ) );
	                    dout.write( "\n--end response from " + url
	                                + "-------------------------" );
	                }
	            }
	            return tagr;
	
	        } catch (Exception e) {
	            // With a 2xx status, a read or parse failure is rethrown unchanged; otherwise it
	            // becomes, for example, "HTTP Error:500 Internal Server Error". For status 400 and
	            // above, getInputStream itself throws and ends up here.
	            if (code >= 200 && code <= 299)
	                throw e;
	
	            throw new IOException("HTTP Error:" + code + " " + msg );
	        }
	
	    } finally {
	        try {
	            // con is still null if an earlier step threw, and this catch absorbs that case as
	            // well.
	            con.disconnect();
	        } catch (Exception e) {
	            // ignore disconnect errors
	        }
	
	    }
	}
	
	/**
	 * Detects whether the reply uses OFX 2 XML headers or OFX 1 colon headers, collects them,
	 * picks a decoder, then parses the rest of the stream.
	 */
	private OFXTag readResponse( InputStream inx ) throws Exception {
	    // handle reading of HTTP response
	
	    PushbackInputStream bin = new PushbackInputStream( inx, 200 );
	    HashMap<String,String> headers = new  HashMap<String,String>();
	
	    // scan for first non-whitespace character
	    int b = bin.read();
	    // Leading whitespace is skipped; a NUL byte ends the scan just as end of stream does.
	    while ( b > 0 && Character.isWhitespace( b ) ) {
	        b = bin.read();
	    }
	    // Only a stream with no content at all fails here.
	    if ( b <= 0 ) throw new IOException( "Unexpected end of message prior to headers" );
	
	    // A leading '<' means the XML header style or a headerless body; anything else is read as
	    // OFX 1 header lines.
	    if (b == '<') {
	    	StringBuilder buf = new StringBuilder();
	    	buf.append((char)b);
	    	boolean haveHeaders = false;
	    	// Each pass reads one tag up to '>'. "<?xml" tags are discarded, and the continue
	    	// re-tests the loop condition; "<?OFX" forces UTF-8 and ends the loop; any other tag
	    	// ends it as well and is pushed back.
	    	do {
		    	// read until closing bracket
	    		while (true) {
	        		b = bin.read();
	        		if ( b <= 0 ) throw new IOException( "Unexpected end of message while reading OFX2 header" );
	        		buf.append((char)b);
	        		if (b == '>') {
	        			break;
	        		}
	        	}
	        	String sval = buf.toString().trim();
	        	if (sval.startsWith("<?xml")) {
	        		System.err.println( "OFX2 XML headers: " + sval );
	        		buf.setLength(0);
	        		continue;
	        	}
	        	else if (sval.startsWith("<?OFX")) {
	        		// In this branch the XML body is decoded as UTF-8 below.
	        		System.err.println( "OFX2 headers: " + sval );
	        		headers.put("ENCODING", "UTF-8");
	        		buf.setLength(0);
	        		haveHeaders = true;
	        		continue;
	        	}
	        	else {
	        		haveHeaders = true;
	        	}
	        	
	        	// we've gotten some OFX with no headers; put it back to be parsed
	        	System.err.println( "uh oh, we've gotten some OFX with no headers: " + sval );
	        	// The pushback buffer holds 200 bytes, so a headerless first tag longer than that
	        	// cannot be returned to the stream.
	        	bin.unread(sval.getBytes("ASCII"));
	        }
	        while (!haveHeaders);
	    }
	    else
	    {
		    // put back character
		    bin.unread( b );
	
		    // read headers until a blank line
		    while( true ) {
		        // OFX 1 header lines are read until a blank line, or until the body is found
		        // first.
		        String s = IOUtils.readline( bin );
		        if ( s == null ) {
		        	// we've dropped off without finishing
					throw new IOException( "Unexpected end of message while reading OFX header" );
		        }
		        
		        // handle case with OFX document and headers on one line
		        if (headers.size() == 0 && s.contains("<")) {
		        	// Trace: "OFXHEADER:100<OFX>..." stores the key "OFXHEADER:100" with an empty
		        	// value, so no ENCODING is known; the text from '<' onwards plus the unread
		        	// stream is rebuffered for parsing.
		        	int idx = s.indexOf('<');
		        	String field = s.substring(0, idx);
		        	headers.put(field.toUpperCase().trim(), "" );
	
		        	ByteArrayOutputStream bout = new ByteArrayOutputStream();
		        	bout.write(s.substring(s.indexOf('<')).getBytes("utf8"));
		            IOUtils.copyStream(bin, bout);
		            bin = new PushbackInputStream(new ByteArrayInputStream(bout.toByteArray()), 10);
				        	
		            // drop out of loop, as we've read in the message as well (based on above test)
		            break;
		        }
		        else if (headers.size() > 0 && s.trim().toLowerCase().startsWith("<ofx>")) {
	            	// this is the OFX message.  we're done with the headers.
		        	// put everything back to be read.
		        	ByteArrayOutputStream bout = new ByteArrayOutputStream();
		        	bout.write(s.getBytes("utf8"));
		            IOUtils.copyStream(bin, bout);
		            bin = new PushbackInputStream(new ByteArrayInputStream(bout.toByteArray()), 10);
		            break;
		        }
		        
		        int i = s.indexOf( ':' );
		        // "ENCODING:USASCII" stores key "ENCODING" and value "USASCII"; a line without a
		        // colon is stored as a key with an empty value.
		        if( i >= 0 ) headers.put( s.substring( 0, i ).toUpperCase().trim(), s.substring( i + 1 ).trim() );
		        else headers.put( s.toUpperCase().trim(), "" );
		        
		        if( s.trim().length() == 0 ) {
		            break;
		        }
		    }
	    }
	
	    // get parameters like Encoding
	    String encodingName = headers.getOrDefault("ENCODING", "Cp1252");
	    if (encodingName.equalsIgnoreCase("USASCII")) {
	    	// set based on character set
	    	String charset = headers.getOrDefault("CHARSET", "UTF8");
	    	if (charset.equalsIgnoreCase("1252")) {
	    		encodingName = "Cp1252";
	    	}
	    	else if (charset.equalsIgnoreCase("932")) {
	    		encodingName = "Shift_JIS";
	    	}
	    	else if (charset.startsWith("8859-")) {
	    		encodingName = "ISO-" + charset;
	    	}
	    	else {
	    		encodingName = "ASCII";
	    	}
	    }
	    
	    // get a decoder for the input-stream
	    Reader rdr = null;
	    try {
	    	// An unknown encoding name raises UnsupportedEncodingException, an IOException; it is
	    	// logged, and rdr stays null.
	    	rdr = new InputStreamReader( bin, encodingName );
	    }
	    catch (IOException e) {
	    	System.err.println("Error establishing decoder for encoding: '" + encodingName + "'");
	    }
	    
	    // read the response
	    OFXParser p = new OFXParser();
	    return p.parse( rdr, false );
	}


}
