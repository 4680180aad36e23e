package com.pelnovia.apps.md.controller.olb;

import java.net.URL;

public class HttpCollectorSpec {
	private String mimeTypeRegex;
	
	private String domain;
	
	private String path;
	
	private boolean download;
	
	
	/** 
	 * @param mimeTypeRegex regular expression for response mime type
	 * @param domain domain, use leading period to match any subdomain
	 * @param path prefix the URL path must start with
	 * @param download true if this match is only for download responses
	 */
	public HttpCollectorSpec(String mimeTypeRegex, String domain, String path, boolean download) {
		// An empty criterion acts as a wildcard, so a null argument matches anything.
		this.mimeTypeRegex = mimeTypeRegex == null ? "" : mimeTypeRegex;
		this.domain = domain == null ? "" : domain;
		this.path = path == null ? "" : path;
		this.download = download;
	}
	
	
	/** Return true if this collector specification matches a response from the
	 * given url with the given headers and whether this hit was for a
	 * content type response or download response.
	 * 
	 * @param url
	 * @param headers
	 * @param isDownload
	 * @return true if every non-empty criterion matches
	 */
	public boolean matchesResponse(URL url, Headers headers, boolean isDownload) {
		
		// A spec with download false matches both download and non-download responses.
		if (download && ! isDownload)
			return false;
		
		if (mimeTypeRegex.length() > 0) {
			// The mime type is lowercased, and matches() must cover the whole value. For example,
			// "text/html; charset=utf-8" needs a pattern like "text/html.*".
			String responseMimeType = headers.get("content-type", "").toLowerCase();
			if (! responseMimeType.matches(mimeTypeRegex)) {
				return false;
			}
		}
		
		if (domain.length() > 0) {
			String urlHost = url.getHost();
			// ".example.com" matches "a.example.com" and "example.com" but not "badexample.com".
			// The host comparison is case-sensitive.
			if (domain.charAt(0) == '.') {
				if (! (urlHost.endsWith(domain) || urlHost.equals(domain.substring(1)))) {
					return false;
				}
			} else if (! urlHost.equals(domain)) {
				return false;
			}
		}
		
		if (path.length() > 0) {
			String urlPath = url.getPath(); 
			// This is a plain prefix test, so "/acct" also matches "/accounts".
			if (! urlPath.startsWith(path)) {
				return false;
			}
		}
		
		return true;
	}
	

	/**
	 * Override this method in any instances where you need to know when a
	 * URL Request/Connection occurs that matches this specification. 
	 * <p>
	 * You can obtain access to the URLConnection data through methods on 
	 * the collector object
	 * 
	 * @param collector the collected data for a URLRequest
	 */
	public void notifyCollectionOccurred(HttpCollector collector) {
		// NO-OP in default implementation
		return;
	}
	
}
