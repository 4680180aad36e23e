/*
 * Holds login details for an online service: user id, password, extra auth text, session cookie
 * and one of four auth type constants. toCacheString writes them as a query string, type first and
 * each non-null field URL-encoded. fromCacheString parses such a string back into a new instance
 * using the same keys.
 */
package com.zaltaria.pelnovia.online;

import com.zaltaria.util.StringUtils;

import java.net.URLEncoder;
import java.util.HashMap;

public class OFXAuthInfo
{
    public static final int AUTH_TYPE_FIXED = 0;
    public static final int AUTH_TYPE_ONETIME = 1;
    public static final int AUTH_TYPE_HWTOKEN = 2;
    public static final int AUTH_TYPE_ANONYMOUS = 3;

    private String userId;
    private String passwd;
    private String extraAuth;
    private String sessionCookie;
    private int authType;

    /** Cache key for this auth info */
    public String cacheKey = null;

    /**
     * No credentials are stored; only the type is set, to anonymous.
     */
    public OFXAuthInfo() {
        this.authType = AUTH_TYPE_ANONYMOUS;
    }

    /**
     * Fixed user id and password, with no extra auth or cookie.
     */
    public OFXAuthInfo(String userId, String passwd) {
        this(userId, passwd, null, null, AUTH_TYPE_FIXED);
    }

    public OFXAuthInfo(String userId, String passwd, String extraAuth, String sessionCookie, int authType)
    {
        this.userId = userId;
        this.passwd = passwd;
        this.extraAuth = extraAuth;
        this.sessionCookie = sessionCookie;
        this.authType = authType;
    }

    public int getAuthType() { return authType; }
    public String getPasswd() { return passwd; }
    public String getUserId() { return userId; }

    /**
     * Only null counts as missing; an empty string still reports true.
     */
    public boolean hasExtraAuth() { return (extraAuth!=null); }
    public String getExtraAuth() { return extraAuth; }

    public String toString() {
        // Returns the same text as toCacheString, password included.
        return toCacheString();
    }

    /**
     * For example, type 0 with user "a b" and no other fields gives "type=0&userid=a+b"; null
     * fields are left out entirely.
     */
    public String toCacheString() {
        StringBuffer sb = new StringBuffer();
        sb.append("type=");
        sb.append(authType);
        if(userId!=null) {
            sb.append("&userid=");
            sb.append(URLEncoder.encode(userId));
        }
        if(passwd!=null) {
            sb.append("&pass=");
            sb.append(URLEncoder.encode(passwd));
        }
        if(extraAuth!=null) {
            sb.append("&extra=");
            sb.append(URLEncoder.encode(extraAuth));
        }
        if(sessionCookie!=null) {
            sb.append("&cookie=");
            sb.append(URLEncoder.encode(sessionCookie));
        }
        return sb.toString();
    }

    public static final OFXAuthInfo fromCacheString(String str) {
        // A null string gives null rather than an empty instance.
        if(str==null) return null;
        HashMap<String, String> params = new HashMap<>();
        StringUtils.parseURLParameters(str, params);

        String authTypeStr = params.get("type");
        int authType = AUTH_TYPE_FIXED;
        try {
            // Integer.parseInt throws NumberFormatException on null or non-numeric text, so a
            // missing or bad type falls back to AUTH_TYPE_FIXED, not anonymous.
            authType = Integer.parseInt(authTypeStr);
        } catch(NumberFormatException e) {}
        return new OFXAuthInfo(
            params.get("userid"), // userId
            params.get("pass"), // passwd
            params.get("extra"), // extraAuth
            params.get("cookie"), // sessionCookie
            authType // authType
        );
    }
}
