package com.pelnovia.apps.md.controller.olb;

import com.zaltaria.util.StringUtils;

import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class MDCookie {
  
  private String value="";
  private String name="";
  private String path=null;
  private String domain=null;
  private long expires=0;
  private boolean secure=false;
  private boolean httpOnly=false;
  
  private SimpleDateFormat expireFormat;
  private SimpleDateFormat backupExpireFormat;
  
  /**
   * Note this does NOT set the domain for URL-less loads, so it's not
   * necessarily a valid cookie if loaded in this way.
   */
  private MDCookie(String cookieStr) {
    this(null, cookieStr);
  }
  
  /**
   * With a null URL no domain is filled in, so isValid can reject a stored cookie that lacked a
   * domain attribute.
   */
  private MDCookie(URL url, String cookieStr) {
    String originalCookieStr=cookieStr;
    
    // ok, parse the cookie
    int semiColIdx=cookieStr.indexOf(';');
    String tmp=cookieStr;
    
    // first get the cookie name/value pair
    if(semiColIdx>=0) {
      // The first segment before ';' is always the name/value pair; attributes follow.
      tmp=cookieStr.substring(0, semiColIdx);
      cookieStr=cookieStr.substring(semiColIdx+1);
    } else {
      // grab the whole cookie thing
      cookieStr="";
    }

    int eqIdx=tmp.indexOf('=');
    if(eqIdx>=0) {
      // parse out the name and value
      name=tmp.substring(0, eqIdx).trim();
      value=tmp.substring(eqIdx+1).trim();
    } else {
      // hm, just grab the name
      name=tmp.trim();
      value="";
    }
    
    // parse the rest of the line
    StringTokenizer tokenizer=new StringTokenizer(cookieStr, ";");
    while(tokenizer.hasMoreTokens()) {
      // grab the next name/value pair
      tmp=tokenizer.nextToken();
      
      eqIdx=tmp.indexOf('=');
      String paramName=(eqIdx>=0) ? tmp.substring(0, eqIdx).trim() : tmp.trim();
      // Attribute values are decoded here, and path and domain are decoded once more below.
      String paramVal=(eqIdx>=0) ? StringUtils.decodeURL(tmp.substring(eqIdx+1).trim()) : "";
      
      if(paramName.equalsIgnoreCase("path")) {
        path=StringUtils.decodeURL(paramVal.trim());
        
      } else if(paramName.equalsIgnoreCase("domain")) {
        domain=StringUtils.decodeURL(paramVal.trim());
        
      } else if(paramName.equalsIgnoreCase("expires")) {
        expires=parseExpiration(paramVal);
        
      } else if(paramName.equalsIgnoreCase("secure")) {
        secure=true;
        
      } else if(paramName.equalsIgnoreCase("httponly")) {
        httpOnly=true;
        
      } else if(paramName.equalsIgnoreCase("max-age")) {
        // A non-numeric Max-Age throws NumberFormatException out of the constructor. Example:
        // max-age=3600 expires one hour from now.
        long maxAge=Long.parseLong(paramVal);
        expires=System.currentTimeMillis()+(maxAge*1000);
        
      } else {
        System.err.println("Unrecognized cookie parameter: "+paramName+" -> "+paramVal);
      }
    }
    
    // default some parameters
    if(url!=null && (domain==null || domain.trim().length()<=3)) { domain=url.getHost(); }
    if(domain==null) { domain=""; }
    domain=domain.toLowerCase();
    if(path==null) { path="/"; }
  }
  
  public boolean isValid() {
    // The same three-character minimum as above; loading without a URL has no host to fall back
    // on.
    if(StringUtils.isBlank(domain) || domain.trim().length()<=3) {
      System.err.println("Missing or invalid domain ("+domain+") in cookie "+toString());
      return false;
    }
    return true;
  }
  
  /** Loads the cookie from a previous storage string. */
  public static MDCookie loadFromStorage(String cookieStr) {
    MDCookie cookie=new MDCookie(cookieStr);
    if(cookie.isValid()==false) { return null; }
    return cookie;
  }
  
  public static MDCookie loadFromResponse(URL fromURL, String cookieStr) {
    MDCookie cookie=new MDCookie(fromURL, cookieStr);
    if(fromURL!=null && cookie.shouldAcceptFrom(fromURL)==false) {
      System.err.println("Cannot send cookie back to source: "+fromURL+"; "+cookieStr);
      return null;
    }
    if(cookie.isValid()==false) { return null; }
    return cookie;
  }
  
  public String getDomain() { return domain; }
  
  public String getPath() { return path; }
  
  public boolean overrides(MDCookie otherCookie) {
    if(otherCookie==null) { return false; }
    // Both domains are lowercased in the constructor, so this case-insensitive compare is about
    // exact names.
    if(otherCookie.getDomain().equalsIgnoreCase(getDomain())==false) { return false; }
    if(otherCookie.name.equals(name)==false) { return false; }
    // if there is a cookie path, then we need to make sure the child cookie
    // starts with the path specfied by the parent cookie
    if(path!=null && otherCookie.getPath()!=null
        && otherCookie.getPath().startsWith(path)==false
    ) { return false; }
    return true;
  }
  
  public boolean canSendTo(URL url) {
    if(shouldAcceptFrom(url)==false) { return false; }
    
    String urlPath=url.getPath();
    if(urlPath==null || urlPath.length()<=0) { urlPath="/"; }
    if(path!=null && urlPath.startsWith(path)==false) { return false; }
    // An expiry of 0 means a session cookie that never expires here.
    if(expires!=0 && expires<System.currentTimeMillis()) { return false; }
    
    return true;
  }
  
  public boolean shouldAcceptFrom(URL url) {
    // must be https if secure
    if(secure && url.getProtocol().equalsIgnoreCase("https")==false) { return false; }
    // cookie host must end with domain
    String urlHost=url.getHost().toLowerCase();
    // An exact host match is accepted before the embedded-dot rule, so a single-label host can
    // match itself.
    if(domain.equals(urlHost)) { return true; }
    // prepend a period if necessary
    urlHost=(urlHost.startsWith("."))?urlHost:"."+urlHost;
    String testDomain=(domain.startsWith("."))?domain:"."+domain;
    // a domain that covers other hosts must contain an embedded dot
    if(testDomain.indexOf('.', 1)<0 || testDomain.endsWith(".")) { return false; }
    
    return (urlHost.endsWith(testDomain));
  }
  
  /**
   * Parses dates with the following format: Thu, 01-Jan-2009 12:00:00
   * We try these other formats too, just in case:
   * Tue, 12 Jan 2010 06:31:10 GMT
   */
  private synchronized void initFormatter() {
    if(expireFormat==null) {
      // Parsing uses English day and month names whatever the default locale.
      backupExpireFormat=new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
      backupExpireFormat.setLenient(true);
      
      // This primary format also uses English day and month names, for parsing and formatting.
      expireFormat=new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ENGLISH);
      expireFormat.setLenient(true);
    }
  }
  
  private long parseExpiration(String dateStr) {
    initFormatter();
    try {
      return expireFormat.parse(dateStr).getTime();
    } catch(Exception ex) {
      try {
        return backupExpireFormat.parse(dateStr).getTime();
      } catch(Exception ex2) {
        System.err.println("Invalid cookie expiration: "+dateStr);
        // An unparseable expiry becomes 0, which makes the cookie a session cookie instead of
        // rejecting it.
        return 0;
      }
    }
  }
  
  private String formatExpiration(long expireDate) {
    initFormatter();
    return expireFormat.format(new Date(expireDate));
  }
  
  /** Check if this cookie should be removed before the request is made. */
  public boolean isExpired() {
    if(expires==0) { return false; }
    return (expires<System.currentTimeMillis());
  }
  
  public String toServerString() {
    StringBuffer sb=new StringBuffer();
    sb.append(name);
    sb.append('=');
    sb.append(value);
    if(expires!=0) {
      sb.append("; expires=");
      sb.append(formatExpiration(expires));
    }
    if(path!=null && path.length()>0) {
      sb.append("; path=");
      sb.append(URLEncoder.encode(path));
    }
    if(domain!=null && domain.length()>0) {
      sb.append("; domain=");
      sb.append(URLEncoder.encode(domain));
    }
    if(secure) { sb.append("; secure"); }
    
    return sb.toString();
  }
  
  public String toString() {
    try {
      return toServerString();
    } catch(Exception ex) {
      // handle any potential errors
      return super.toString();
    }
  }
  
  public String toClientHeaderValue() {
    return name+"="+value;
  }
  
}
