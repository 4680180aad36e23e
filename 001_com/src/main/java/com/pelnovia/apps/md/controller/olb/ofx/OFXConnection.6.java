package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineBankAcctToInterface;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.AppLogger;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.olb.CustomURLStreamHandlerFactory;
import com.pelnovia.apps.md.controller.olb.HttpsHelper2;
import com.pelnovia.apps.md.controller.olb.MDCookie;
import com.pelnovia.apps.md.controller.olb.OLBConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class OFXConnection extends OLBConnection {

  public static AppLogger LOG = AppDebug.logger(DEBUG_LOGGER_ID).friendlyName("OFX Messages");

  /**
   * Sent as the ENCODING value of the 1.x header.
   */
  private String encoding = "USASCII";
  /**
   * NEWFILEUID of the last request sent, reused as the next OLDFILEUID. Guarded by this.
   */
  private String lastTxnID = null;

  /**
   * Uses the JVM's default zone until force_gmt_timezone is seen. After that it stays on GMT for
   * this instance.
   */
  private final SimpleDateFormat httpDateFmt = new SimpleDateFormat("EEE, dd LLL yyyy HH:mm:ss zzz");

  /**
   * A null tag clears the has-destination flag and leaves the other stored fields as they were.
   * ACCTTYPE2 is preferred over ACCTTYPE when both are present.
   */
  private void updateBankAcctToInfo(OFXTag bankAcctTo, OnlineBankAcctToInterface acctToObj) {
    // update the acct to settings based on the latest info
    acctToObj.setHasBankAcctTo(bankAcctTo!=null);
    if (bankAcctTo==null) {
      // we have no destination info, not even an empty object ... just return
      return;
    }
    // we have destination info, so lets store it
    acctToObj.setAcctToBankID(bankAcctTo.getStrSubTag("BANKID", null));
    acctToObj.setAcctToBranchID(bankAcctTo.getStrSubTag("BRANCHID", null));
    acctToObj.setAcctToAcctID(bankAcctTo.getStrSubTag("ACCTID", null));
    // grab the acct type ... there's two possible names for it
    if (bankAcctTo.hasSubTag("ACCTTYPE2")) {
      acctToObj.setAcctToType(bankAcctTo.getStrSubTag("ACCTTYPE2", null));
    }
    else {
      acctToObj.setAcctToType(bankAcctTo.getStrSubTag("ACCTTYPE", null));
    }
    acctToObj.setAcctToKey(bankAcctTo.getStrSubTag("ACCTKEY", null));

    // process extended info if present
    acctToObj.setHasExtendedAcctToInfo(bankAcctTo.hasSubTag("EXTBANKACCTTO"));
    if (acctToObj.getHasExtendedAcctToInfo()) {
      // check for extended directory services info
      OFXTag extdInfo = bankAcctTo.getSubTag("EXTBANKACCTTO");
      acctToObj.setAcctToBankName(extdInfo.getStrSubTag("BANKNAME", null));
      acctToObj.setAcctToBankBranch(extdInfo.getStrSubTag("BANKBRANCH", null));
      acctToObj.setAcctToBankCity(extdInfo.getStrSubTag("BANKCITY", null));
      acctToObj.setAcctToBankPostal(extdInfo.getStrSubTag("BANKPOSTALCODE", null));
      // process extended payee info
      acctToObj.setAcctToPTTAcctID(extdInfo.getStrSubTag("CHE.PTTACCTID", null));
    }
  }

  /**
   * Only entries that have both SECINFO and SECID are matched. A downloaded ticker is applied only
   * when the matched security has none, and never overwrites an existing one.
   */
  private void processSecurityList(OFXTag secListTag) {
    // match each listed security against the securities we already know
      if (secListTag==null) return;
    for (int i=0; i<secListTag.getSubTagCount(); i++) {
      OFXTag secTag = secListTag.getSubTag(i);
      OFXTag secInfoTag = secTag.getSubTag("SECINFO");
      if (secInfoTag!=null) {
        OFXTag secIDTag = secInfoTag.getSubTag("SECID");
        if (secIDTag!=null) {
          // let the UI find or create the matching security

          CurrencyType security = ui.matchSecurity(service,
                  secIDTag.getStrSubTag("UNIQUEID", ""),
                  secIDTag.getStrSubTag("UNIQUEIDTYPE", ""),
                  secInfoTag.getStrSubTag("SECNAME", "?"));

          if (security!=null && StringUtils.isBlank(security.getTickerSymbol())) {
            // if it doesn't have a ticker symbol set, then make sure we check the ofx download
            // for the ticker, and if it's there, then use it
            String olTicker = secInfoTag.getStrSubTag("TICKER", null);
            if (!StringUtils.isBlank(olTicker)) {
              security.setTickerSymbol(olTicker.trim());
            }
          }

        }
      }
    }
  }


  /**
   * Returns two unsigned hex values joined by '_', for example "7f3a09c1_2b44e0d8". It has no '-',
   * which getFileID relies on when splitting.
   */
  private static final String getHostID() {
    int extraRand = (int) System.currentTimeMillis();
    String[] randStrings = {
      System.getProperty("user.name", "un")
    + System.getProperty("user.home", "uh")
    + System.getProperty("user.dir", "ud")
    };
    for (int i=0; i<randStrings.length; i++) {
      extraRand += randStrings[i].hashCode();
    }
    return Integer.toHexString(new Random().nextInt())+"_"+Integer.toHexString(extraRand);
  }

  /**
   * Takes the stored ID "0-{hostID}-{txnID}", bumps the counter and stores the result. For
   * example, "0-1a2b_3c-41" becomes "0-1a2b_3c-42". A stored ID with no dash keeps the whole text
   * as host and restarts at 0. A counter that fails to parse also restarts at 0. Synchronized so
   * two callers never get the same ID.
   */
  private final synchronized String getFileID() {
    String hostID = null;
    long txnID = 0L;
    // if the service is null, then we can't create an ID ... just return null
    if (service==null) return null;
    // get the current transaction ID, in the format "0-{hostID}-{txnID}"
    String currentID = service.getLastTransactionID();
    if (currentID!=null) {
      if (currentID.startsWith("0-")) {
        currentID = currentID.substring(2);
      }
      // split into the host ID and the counter at the first dash
      int dashIdx = currentID.indexOf('-');
      if (dashIdx>=0) {
        hostID = currentID.substring(0, dashIdx);
        String txnIDStr = currentID.substring(dashIdx);
        if (txnIDStr.startsWith("-")) {
          txnIDStr = txnIDStr.substring(1);
        }
        try {
          txnID = Math.abs(Long.parseLong(txnIDStr.trim()))+1L;
        } catch (Exception e) {
          AppDebug.ALL.log("Error parsing txn ID string: "+e, e);
        }
      }
      else {
        hostID = currentID;
      }
    }
    else {
      hostID = getHostID();
      txnID = 0L;
    }
    // we've parsed it into an id and an incremented counter
    currentID = "0-"+hostID+"-"+txnID;
    // store this in the service
    service.setLastTransactionID(currentID);
    // return it
    return currentID;
  }

  /**
   * Builds the OFX header for the given version and posts it. Versions starting with "1" get an
   * SGML "NAME:VALUE" header; any other version gets an XML processing-instruction header. The UID
   * pair is written under the instance lock, so each request's OLDFILEUID is the NEWFILEUID of the
   * request sent before it.
   */
  private OFXTag sendMessage(URL u, String version, OFXTag message, boolean useFileUIDSynchronization) throws Exception {

    if (service!=null && service.useTerribleTLSV1Hack()) {
      // Set on every call, so an earlier "yes" for the same host does not carry over.
      System.setProperty("terrible_ssl_hack_onlyv1_"+u.getHost(), "yes");
    }
    else {
        System.setProperty("terrible_ssl_hack_onlyv1_" + u.getHost(), "no");
    }
    StringWriter out = new StringWriter();

    if (version.startsWith("1")) {

      out.write("OFXHEADER:100\r\n");
      out.write("DATA:OFXSGML\r\n");
      out.write("VERSION:"+version+"\r\n");
      out.write("SECURITY:NONE\r\n");
      out.write("ENCODING:"+encoding+"\r\n");
      out.write("CHARSET:1252\r\n");
      out.write("COMPRESSION:NONE\r\n");

      synchronized (this) {
        if (useFileUIDSynchronization) {
          // OLDFILEUID has to be written before lastTxnID is replaced. Otherwise it would repeat
          // the new ID instead of the previous one.
          out.write("OLDFILEUID:"+(lastTxnID==null?"NONE":lastTxnID)+"\r\n");
          lastTxnID = getFileID();
          out.write("NEWFILEUID:"+lastTxnID+"\r\n");
        }
        else {
          out.write("OLDFILEUID:NONE\r\n");
          out.write("NEWFILEUID:NONE\r\n");
        }
      }

      // The blank line separating the 1.x header from the SGML body is required.
      out.write("\r\n");
      message.writeWithNewLines(out);
    }
    else {

      out.write("<?xml version=\"1.0\"?>\r\n");

      out.write("<?OFX OFXHEADER=\"200\" ");

      out.write("VERSION=\""+version+"\" ");

      out.write("SECURITY=\"NONE\" ");

      synchronized (this) {
        if (useFileUIDSynchronization) {
          out.write("OLDFILEUID=\""+(lastTxnID==null?"NONE":lastTxnID)+"\" ");
          lastTxnID = getFileID();
          out.write("NEWFILEUID=\""+lastTxnID+"\"");
        }
        else {
          out.write("OLDFILEUID=\"NONE\" ");
          out.write("NEWFILEUID=\"NONE\"");
        }
      }

      out.write("?>\r\n");
      out.write("\r\n");
      message.writeXMLWithNewLines(out);
    }

    return sendMessage(u, out.toString()+"\r\n");
  }


  private OFXTag sendMessage(URL u, String message) throws Exception {
    LOG.log(() -> "Sending message to "+u+"\n>>>>>>>>\n");

    Writer dout = debugOut;

    HttpURLConnection con = null;
    OFXTag response;
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      // Encoded as Cp1252 to match the CHARSET:1252 line in the 1.x header.
      Writer outw = new OutputStreamWriter(bout, "Cp1252");
      outw.write(message);
      outw.flush();
      byte messageBytes[] = bout.toByteArray();

      if (service.getBooleanParameter("force_gmt_timezone", false)) {
        httpDateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
      }

    boolean useOFXCertificates = service != null && service.getBooleanParameter("use_ofx_certs", false);

    // preload OFX URL
    String preloadURLString = service.getParameter("preload_url", "");
    // The preload response body is read and thrown away. Any failure is logged and the OFX request
    // continues.
    if (preloadURLString.trim().length() > 0) {
      try {
        URL preloadURL = new URL(preloadURLString);
        HttpURLConnection preloadConn = (HttpURLConnection) HttpsHelper2.getOFXConnection(preloadURL, false);
          preloadConn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
          preloadConn.setRequestProperty("Date", httpDateFmt.format(new Date()));
          preloadConn.setRequestProperty("Accept-Language", "en-us");
          preloadConn.setRequestProperty("User-Agent", service.getParameter("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_4) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1 Safari/605.1.15"));
        IOUtils.copyStream(preloadConn.getInputStream(), new ByteArrayOutputStream());
      } catch (Exception e) {
        AppDebug.ALL.log("error preloading URL: "+e, e);
      }
    }

    Proxy tunnelProxy = null;
    String proxyHost = service.getParameter("proxy_tunnel_host",null);
    if (!StringUtils.isEmpty(proxyHost)) {
	// The port defaults to 8000 when proxy_tunnel_port is not set.
	InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost,service.getIntParameter("proxy_tunnel_port",8000));
	tunnelProxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
    }
      con = (HttpURLConnection) HttpsHelper2.getOFXConnection(u, useOFXCertificates, tunnelProxy);
      // Redirects are not followed. A 3xx response goes straight to the response handling below.
      con.setInstanceFollowRedirects(false);

      // custom header order
      List<String> headerOrder = service.getStringListParameter("header_order");
      if (headerOrder!=null && headerOrder.size()>0) {
        CustomURLStreamHandlerFactory.registerHeaderOrder(u.getHost(), headerOrder);
      }

      con.setRequestMethod("POST");
      con.setDoOutput(true);
      con.setDoInput(true);
      con.setRequestProperty("Content-Type", "application/x-ofx");

      // browser-like headers for services that require them
      if (service.getBooleanParameter("mandt_http_hack", false)) {
        con.setRequestProperty("User-Agent", service.getParameter("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_4) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1 Safari/605.1.15"));
        con.setRequestProperty("Connection", "keep-alive");
        con.setRequestProperty("Accept-Encoding", "gzip, deflate");
        con.setRequestProperty("Origin", "null");
        con.setRequestProperty("Upgrade-Insecure-Requests", "1");
      }
      // only log the request properties, adding no extra headers
      else if (service.getBooleanParameter("discover_http_header_hack", false)) {
        // Copied because con is reassigned, and the lambda needs an effectively final variable.
        HttpURLConnection tmpCon = con;
        LOG.log(() -> "discover hack request properties: "+tmpCon.getRequestProperties());
      }
      // some banks don't like extra headers
      else if (service.getBooleanParameter("minimal_http_headers", false)) {
      }
      // the default
      else {
        con.setRequestProperty("Accept", "*/*");
        con.setRequestProperty("Date", httpDateFmt.format(new Date()));
        con.setRequestProperty("Accept-Language", "en-us");
        con.setRequestProperty("User-Agent", service.getParameter("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_4) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1 Safari/605.1.15"));
        con.setRequestProperty("Cache-Control", "no-cache");
      }

      // identify as a custom aggregator
      if (service.getBooleanParameter("ofx.use_agg_tag", false) ) {
        con.setRequestProperty("X-Aggregator", "Infinite Kind "+getAppID()+" "+getAppVersion());
      }

      // attach stored cookies if the service wants them
      boolean sendCookies = service.getBooleanParameter("send_cookies", false);
      if (sendCookies) {
        StringBuilder cookieStr = new StringBuilder();
        // A stored cookie that fails to parse is logged and skipped. The rest are joined with ";
        // ".
        List<String> cookieStrList = service.getBook().getLocalStorage().getStringList("ofxcookies");
        for (String cookieString : cookieStrList) {
          try {
            MDCookie cookie = MDCookie.loadFromResponse(u, cookieString);
            if (cookie!=null) {
              if (cookieStr.length()>0) {
                cookieStr.append("; ");
              }
              cookieStr.append(cookie.toClientHeaderValue());
            }
          }
          catch (Exception e) {
            AppDebug.ALL.log("unable to parse stored cookie '"+cookieString+"': "+e);
          }
        }
        if (cookieStr.length()>0) {
          con.setRequestProperty("Cookie", cookieStr.toString());
        }
      }

      // look for any custom HTTP header parameters that begin with 'http_header_'
      List<String> customHeaderKeys = service.getParameterKeys().stream().filter(key -> key.startsWith("http_header_")).collect(Collectors.toList());
      for (String serviceParamKey : customHeaderKeys) {
        String serviceParamVal = service.getParameter(serviceParamKey);
        if (serviceParamVal.trim().length()>0) {
          // strip the prefix to get the header name
          String headerName = serviceParamKey.substring("http_header_".length());
          con.setRequestProperty(headerName, serviceParamVal);
        }
      }

      // getOutputStream opens the connection. Every request header must therefore be set above
      // this line, because setting one afterwards throws IllegalStateException.
      con.getOutputStream().write(messageBytes);

      // log the message if we need to
      if (LOG.isEnabled()) {
        Map reqHeaders = con.getRequestProperties();
        for (Object headerName : reqHeaders.keySet()) {
          LOG.log(headerName+": "+reqHeaders.get(headerName));
        }
        LOG.log("");
        // Replaces everything between USERPASS> and the next '<' with '*', so the password never
        // reaches the log.
        LOG.log(message.replaceAll("USERPASS>[^<]*<", "USERPASS>*\n<"));
        LOG.log("<<<<<<<<");
      }
      if (dout!=null) {
        dout.write("\n--sending to: "+u+"-----------------------\n");
        dout.write("sent: \n"+message.replaceAll("USERPASS>[^<]*<", "USERPASS>*\n<"));
        dout.write("\n--response below---------------------------------------\n");
        dout.flush();
      }

      con.connect();

      int code = con.getResponseCode();
      String msg = con.getResponseMessage();
      if (LOG.isEnabled()) {
        LOG.log("HTTP response headers: ");
        Map<String, List<String>> hdrs = con.getHeaderFields();
        for (String key : hdrs.keySet()) {
          String dStr = key+": "+hdrs.get(key)+"\n";
          LOG.log(dStr);
          if (dout!=null) {
            dout.write(dStr);
          }
        }
      }

      if (sendCookies) {
        Map<String, List<String>> hdrs = con.getHeaderFields();
        List<MDCookie> newCookies = new ArrayList<>();
        for (String key : hdrs.keySet()) {
          // the status line is listed under a null key
          if ("Set-Cookie".equalsIgnoreCase(key)) {
            try {
              // Only the first value listed under the Set-Cookie key is read.
              MDCookie cookie = MDCookie.loadFromResponse(u, hdrs.get(key).get(0));
              if (cookie == null) {
                continue;
              }
              newCookies.add(cookie);
            } catch (Exception e) {
              AppDebug.ALL.log("Warning: error processing cookie from OFX response: " + e);
            }
          }
        }
        if (newCookies.size() > 0) {
          List<String> allCookieStrings = service.getBook().getLocalStorage().getStringList("ofxcookies");
          boolean modifiedCookies = false;
          // drop stored cookies that are unreadable or replaced by new ones
          for (int i=allCookieStrings.size()-1; i>=0; i--) {
            try {
              MDCookie cookie = MDCookie.loadFromStorage(allCookieStrings.get(i));
              if (cookie == null) {
                allCookieStrings.remove(i);
              } else {
                for (MDCookie aNewCookie : newCookies) {
                  if (aNewCookie.overrides(cookie)) {
                    allCookieStrings.remove(i);
                  }
                }
              }
            } catch (Exception e) {
              AppDebug.ALL.log("Warning: error checking for obsoleted local cookies: " + e);
            }
          }
          // add the new cookies to our list of strings
          for (MDCookie aNewCookie : newCookies) {
            allCookieStrings.add(aNewCookie.toServerString());
          }
          service.getBook().getLocalStorage().put("ofxcookies", allCookieStrings);
        }
      }

        try {
          LOG.log(() -> "Reading message from "+u+"\n>>>>>>>>\n");
          response = readResponse(con.getInputStream());
          if (LOG.isEnabled()) {
            LOG.log("BEGINRESPONSE>>>>>");
            LOG.log(response.toString());
            LOG.log("<<<<<<<<ENDRESPONSE");
            if (dout!=null) {
              dout.write(response.toNewLineString().replaceAll("USERPASS>[^<]*<", "USERPASS>*\n<"));
              dout.write("\n--end response from "+u+"-------------------------");
            }
          }
        } catch (Exception e) {
          // On a 2xx status a read or parse error is rethrown as is. Any other status turns the
          // failure into an IOException carrying the HTTP code and message.
          if (code>=200 && code<=299) {
              throw e;
          }
          throw new IOException("HTTP Error:"+code+" "+msg);
        }

    } finally {
      // Errors here are ignored, including con still being null when setup failed before the
      // connection was opened.
      try {con.disconnect();} catch (Exception e) {}
    }

    return response;
  }

  private OFXTag readResponse(InputStream responseStream) throws Exception {
    // Leading whitespace is skipped, and the first other byte decides the header style: '<' means
    // OFX 2, anything else means 1.x. A 0 byte is treated like end of stream.
    PushbackInputStream bin = new PushbackInputStream(responseStream, 200);
    HashMap<String, String> headers = new HashMap<String, String>();

    Charset encoding = StandardCharsets.UTF_8;
    // skip leading whitespace
    int b;
    do {
      b = bin.read();
    } while (b > 0 && Character.isWhitespace(b));
    if (b <= 0) {
      throw new IOException("Unexpected end of message prior to headers");
    }
    if (b!='<') { // OFX 1.x "NAME:VALUE" header lines
      bin.unread(b);
      String line;
      do {
        line = IOUtils.readline(bin);
        if (line==null) {
          throw new IOException("Unexpected end of message while reading OFX header");
        }
        // Handles a first line where the body starts on the same line. For "OFXHEADER:100<OFX>"
        // the key "OFXHEADER:100" is stored with an empty value, and "<OFX>..." is re-buffered for
        // the parser.
        if (headers.size()==0 && line.contains("<")) {
          int bracketIdx = line.indexOf('<');
          headers.put(line.substring(0, bracketIdx).toUpperCase().trim(), "");
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          // add the piece after the '<'
          bout.write(line.substring(line.indexOf('<')).getBytes(encoding));
          // copy the rest of the stream in
          IOUtils.copyStream(bin, bout);
          bin = new PushbackInputStream(new ByteArrayInputStream(bout.toByteArray()), 10);
          break;
        }
        // An "<OFX>" line after at least one header ends the header even when no blank line
        // precedes it.
        if (headers.size()>0 && line.trim().toLowerCase().startsWith("<ofx>")) {
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          bout.write(line.getBytes(encoding));
          IOUtils.copyStream(bin, bout);
          bin = new PushbackInputStream(new ByteArrayInputStream(bout.toByteArray()), 10);
          break;
        }
        int colIdx = line.indexOf(':');
        if (colIdx>=0) {
          headers.put(line.substring(0, colIdx).toUpperCase().trim(), line.substring(colIdx+1).trim());
        }
        else {
          headers.put(line.toUpperCase().trim(), "");
        }
      } while (line.trim().length()>0);
    }
    else { // OFX 2 XML headers
      StringBuilder buf = new StringBuilder();
      buf.append((char)b);
      boolean haveHeaders = false;
      // Reads one '>'-terminated chunk at a time until the <?OFX instruction is found. An <?xml
      // declaration may come first.
      while (!haveHeaders) {
        do {
          b = bin.read();
          if (b <= 0) {
            throw new IOException("Unexpected end of message while reading OFX2 header");
          }
          buf.append((char)b);
        } while (b!='>');
        String line = buf.toString().trim();
        if (line.startsWith("<?xml")) { // Look for encoding parameter.
          LOG.log(() -> "OFX2 XML headers: "+line);
          String attributesLine = line.substring(5);
          OFXParser attributeParser = new OFXParser();
          Map<String,String> attributes = attributeParser.parseRemainderOfAttributes(new PushbackReader(new StringReader(attributesLine)));
          headers.put("ENCODING", attributes.getOrDefault("encoding", "utf-8")); // put the encoding attribute into headers.
          buf.setLength(0); // clear
        } else if (line.startsWith("<?OFX")) {
          LOG.log(() -> "OFX2 headers: "+line);
          // chop off first five characters:
          String attributesLine = line.substring(5);
          Map<String,String> attributes = new OFXParser().parseRemainderOfAttributes(new PushbackReader(new StringReader(attributesLine)));
          for (String attKey : attributes.keySet()) {
            headers.put(attKey.toUpperCase(), attributes.get(attKey));
          }
          // this is what we came for ...
          buf.setLength(0);
          haveHeaders = true;
        } else {
          // if we didn't find a header, then we have an empty header, or an invalid header
          haveHeaders = true;
          LOG.log(() -> "WARNING: OFX with no headers: "+line);
          // The chunk goes back into the stream so the parser sees it. The pushback buffer holds
          // 200 bytes, so a longer first tag makes unread throw.
          bin.unread(line.getBytes("ASCII"));
        }
      }
    }

    // Only ENCODING "USASCII" leads to a CHARSET lookup. Any other value, including the XML
    // encoding attribute, leaves UTF-8 in place.
    String encodingStr = headers.getOrDefault("ENCODING", "Cp1252");

    if (encodingStr.equalsIgnoreCase("USASCII")) {
      String charset = headers.getOrDefault("CHARSET", "UTF8");

      if (charset.equalsIgnoreCase("1252")) {
        encoding = Charset.forName("Cp1252");
      } else if (charset.equalsIgnoreCase("932")) {
        // charset 932 is Shift_JIS
        encoding = Charset.forName("Shift_JIS");
      } else if (charset.startsWith("8859-")) {
        // For example, CHARSET "8859-1" becomes "ISO-8859-1".
        encoding = Charset.forName("ISO-" + charset);
      } else {
        try {
          encoding = Charset.forName(encodingStr);
        } catch (Exception e) {
          AppDebug.ALL.log("unrecognized encoding: '" + encodingStr + "'; will use UTF-8");
          encoding = StandardCharsets.UTF_8;
        }
      }
    }
    if (encoding == null) {
      encoding = StandardCharsets.UTF_8;
    }

    Reader rdr = null;
    try {
      rdr = new InputStreamReader(bin, encoding);
    } catch (Exception e) {
      AppDebug.ALL.log("Error establishing decoder for encoding: '"+encoding+"'");
    }

    return new OFXParser().parse(rdr, false);
  }
}
