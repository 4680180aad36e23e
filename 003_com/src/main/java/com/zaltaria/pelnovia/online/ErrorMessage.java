/*
 * Holds the details of a failed online fetch: a numeric code, a message, an optional resource key
 * for localized text, and optionally the service and account involved. Fields are set only by the
 * constructors.
 */
package com.zaltaria.pelnovia.online;

import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineService;

/** Error object returned by an online fetch */
public class ErrorMessage
{
    private int errorCode = 0;
    private String errorMessage = null;
    private String localMessageKey = null;
    private OnlineService svc = null;
    private OnlineAccountProxy acct = null;

    /**
     * Leaves the service and account null, so getFI and getAccount return null.
     */
    public ErrorMessage(int code, String msg, String key) {
        this(code, msg, key, null, null);
    }

    public ErrorMessage(int code, String msg, String key, OnlineService fi, OnlineAccountProxy acct) {
        this.errorCode = code;
        this.errorMessage = msg;
        this.localMessageKey = key;
        this.svc = fi;
        this.acct = acct;
    }

    public int getErrorCode() { return errorCode; }

    public String getErrorMessage() { return errorMessage; }

    public String getLocalMessageKey() { return localMessageKey; }

    public OnlineService getFI() { return svc; }

    public OnlineAccountProxy getAccount() { return acct; }

    public String toString() {
        // For example, code 3, message "timeout" and key "err.net" give "(3) timeout [err.net]";
        // with a null key the bracketed part is left off.
        return "("+errorCode+") " + errorMessage + (localMessageKey!=null?" ["+localMessageKey+"]":"");
    }
}
