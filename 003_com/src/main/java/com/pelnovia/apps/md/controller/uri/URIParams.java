/*
 * Parses a URI query string into decoded key/value pairs and answers typed lookups on them. The
 * constructor strips one leading question mark, keeps that raw text, splits on ampersands and
 * URL-decodes each piece into a ParamPair. The getters scan from the last pair backwards, so with
 * repeated keys the last usable value wins, while toMap keeps the first; unparseable or
 * unrecognized values fall back to earlier occurrences and finally to the caller's default.
 */
package com.pelnovia.apps.md.controller.uri;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class URIParams {
    private ParamPair[] params;
    /**
     * Query text with any leading question mark removed, still undecoded.
     */
    private String paramString;

    public URIParams(String paramStr) {
        // eliminate a leading "?"
        if(paramStr.startsWith("?")) {
            paramStr = paramStr.substring(1);
        }
        paramString = paramStr;
        String[] paramArray = StringUtils.split(paramStr, '&');
        // Pairs keep their order of appearance, which the backward scans below rely on.
        params = new ParamPair[paramArray.length];
        for(int i=0; i<paramArray.length; i++) {
            params[i] = new ParamPair(paramArray[i]);
        }
    }

    public Map toMap() {
        HashMap map = new HashMap();
        // We re-order from back to front so that duplicates only result in the first value being
        // returned by the map.
        for(int i=params.length-1; i>=0; i--) {
            map.put(params[i].key, params[i].val);
        }
        return map;
    }
    
    public SyncRecord toSyncRecord() {
        SyncRecord rec = new SyncRecord();
        for(ParamPair pair: params) {
            rec.put(pair.key, pair.val);
        }
        return rec;
    }

    public boolean hasKey(String key) {
        for(int i=params.length-1; i>=0; i--) {
            if(params[i].key.equals(key)) {
                return true;
            }
        }
        return false;
    }
    
    public String getParamString() {
        return paramString;
    }

    public String get(String key, String defaultVal) {
        // For a query of a=1&a=2 this returns 2, whereas toMap maps a to 1.
        for(int i=params.length-1; i>=0; i--) {
            if(params[i].key.equals(key)) {
                return params[i].val;
            }
        }
        return defaultVal;
    }
    
    public float getFloat(String key, float defaultVal) {
        // A matching value that fails to parse is skipped and the scan moves to earlier pairs: for
        // a=2&a=x the last value fails and 2.0 is returned.
        for(int i=params.length-1; i>=0; i--) {
            try{
                if(params[i].key.equals(key)) {
                    return Float.parseFloat(params[i].val);
                }
            }catch(Exception ex) {
                // skip this param
            }
        }
        return defaultVal;
    }
    
    public boolean getBoolean(String key, boolean defaultVal) {
        for(int i=params.length-1; i>=0; i--) {
            try {
                if(params[i].key.equals(key)) {
                    // Matching is case-insensitive, so TRUE and Yes count as true; any other
                    // value, including an empty one, sends the scan on to earlier pairs and then
                    // to the default.
                    String lowerVal = String.valueOf(params[i].val).toLowerCase();
                    if(lowerVal.equals("1")
                            ||lowerVal.equals("y")
                            ||lowerVal.equals("yes")
                            ||lowerVal.equals("true")) {
                        return true;
                    }
                    if(lowerVal.equals("0")
                            ||lowerVal.equals("n")
                            ||lowerVal.equals("no")
                            ||lowerVal.equals("false")) {
                        return false;
                    }
                }
            }catch(Exception ex) {
                // skip this param
            }
        }
        return defaultVal;
    }
    
    public int getInt(String key, int defaultVal) {
        for(int i=params.length-1; i>=0; i--) {
            try{
                if(params[i].key.equals(key)) {
                    // Integer.parseInt accepts no decimal point or surrounding spaces, so values
                    // such as 1.5 are skipped like any other failed parse.
                    return Integer.parseInt(params[i].val);
                }
            }catch(Exception ex) {
                // skip this param
            }
        }
        return defaultVal;
    }
    
    /**
     * One decoded key/value pair; as an inner class, each instance belongs to a URIParams.
     */
    public class ParamPair {
        // public so that the fields can be accessed directly
        public String key;
        public String val;
        
        private ParamPair(String param) {
            // Splits at the first equals sign only, so a=b=c gives key a and value b=c; a piece
            // with no equals sign becomes a key with an empty value.
            int eqIdx = param.indexOf('=');
            if(eqIdx<0) {
                // The one-argument URLDecoder.decode uses the platform default charset and turns
                // plus signs into spaces; a malformed percent escape throws
                // IllegalArgumentException out of the constructor.
                key = URLDecoder.decode(param);
                val = "";
            }else{
                key = URLDecoder.decode(param.substring(0, eqIdx));
                val = URLDecoder.decode(param.substring(eqIdx+1));
            }
        }

    }
}
