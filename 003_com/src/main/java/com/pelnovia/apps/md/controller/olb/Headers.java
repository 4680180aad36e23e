package com.pelnovia.apps.md.controller.olb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Headers extends ArrayList<Header> {
	 
	public Headers() {
		super();
	}
	

	// Case-insensitive lookup of the value for headerName; null if no
	// header with that name exists.
	public String get(String headerName) {
		// Returns null when no header has that name.
		return get(headerName, null);
	}
	

	public String get(String headerName, String defaultValue) {
		Header hdr = getHeaderWithName(headerName);
		return hdr == null ? defaultValue : hdr.value;
	}
	

	/**
	 * Case-insensitive, and returns only the first match when a name repeats.
	 */
	public Header getHeaderWithName(String headerName) {
		for (Header hdr : this) {
			if (hdr.name.equalsIgnoreCase(headerName)) {
				return hdr;
			}	
		}
		return null;
	}
	

	// Adds or sets the given header name-value pair
	// Special Case: Set-Cookie headers are added for each value, not replaced
	public void put(String name, String value) {
		if (name == null) {  // NO-OP for null name
			return;
		}
		// Set-Cookie headers never replace each other, so a response can carry several.
		boolean additive = name.equalsIgnoreCase("set-cookie"); 
		if (!additive) {
			Header hdr;
			// Every header with this name is removed. The exception is a Cookie header: the value
			// is appended to the first one with a comma, and the call returns without adding a new
			// header.
			while ((hdr = getHeaderWithName(name)) != null) {
				boolean appendInsteadOfReplace = hdr.name.equalsIgnoreCase("cookie");
				if (appendInsteadOfReplace) {
					hdr.value += "," + value;
					return;
				}
				remove(hdr);
			}
		} 
		// any existing headers with this name are gone unless additive;
		// a null value only removes
		if (value != null) {
			add(new Header(name, value));
		}
	}
	

	/**
	 * Keys keep their original case, so lookups in the map are case-sensitive. When a name
	 * repeats, such as Set-Cookie, each value is listed in order.
	 */
	public Map<String, List<String>> copyToMap() {
		HashMap<String, List<String>> map = new HashMap<String, List<String>>();
		for (Header header : this) {
			map.computeIfAbsent(header.name, k -> new ArrayList<String>()).add(header.value);
		}
		return map;
	}

	/** All values of the headers with this name (case-insensitive), in order. */
	public List<String> getAllValues(String headerName) {
		List<String> values = new ArrayList<String>();
		for (Header hdr : this) {
			if (hdr.name.equalsIgnoreCase(headerName)) {
				values.add(hdr.value);
			}
		}
		return values;
	}

	/** A copy without the headers whose names (case-insensitive) are in the given list. */
	public Headers getHeadersExcept(List<String> headerNames) {
		Headers copy = new Headers();
		for (Header hdr : this) {
			boolean skip = false;
			for (String name : headerNames) {
				skip = skip || hdr.name.equalsIgnoreCase(name);
			}
			if (!skip) {
				copy.add(new Header(hdr.name, hdr.value));
			}
		}
		return copy;
	}

	/** Adds each value of the map (if any) as a header of its name; returns this list. */
	public Headers copyAndMergeFrom(Map<String, List<String>> headerMap) {
		if (headerMap != null) {
			for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
				for (String value : entry.getValue()) {
					put(entry.getKey(), value);
				}
			}
		}
		return this;
	}

	
	public String getHeadersString() {
		StringBuilder sb = new StringBuilder();
		for (Header hdr : this) {
			sb.append(hdr.name).append(": ").append(hdr.value).append("\r\n");
		}
		return sb.toString();
	}
	

	public String getHeadersString(String prefix) {
		StringBuilder sb = new StringBuilder();
		for (Header hdr : this) {
			sb.append(prefix == null ? "" : prefix);
			sb.append(hdr.name).append(": ").append(hdr.value).append("\r\n");
		}
		return sb.toString();
	}

	
	/**
	 * A trailing ", " stays before the closing parenthesis, e.g. "(a:1, b:2, )". An empty list
	 * gives "()".
	 */
	public String getCompactString() {
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		for (Header hdr : this) {
			sb.append(hdr.name).append(":").append(hdr.value).append(", ");
		}
		sb.append(")");
		return sb.toString();
	}
	

	/**
	 * Removes only the first header with this name.
	 */
	public void removeHeaderWithName(String headerName) {
		Header hdr = getHeaderWithName(headerName);
		if (hdr != null) {
			remove(hdr);
		}
	}
	
	/** Replaces every header with this name (Cookie included) by one with the given value. */
	public void set(String name, String value) {
		while (getHeaderWithName(name) != null) {
			removeHeaderWithName(name);
		}
		if (value != null) {
			add(new Header(name, value));
		}
	}

}
