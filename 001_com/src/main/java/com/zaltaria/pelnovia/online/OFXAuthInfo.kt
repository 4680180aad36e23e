/*
 * Holds online-banking credentials: an auth type, a user id, a password, extra auth and a session
 * cookie. toCacheString turns these into URL-parameter text that fromCacheString parses back. Each
 * secondary constructor sets AUTH_TYPE_FIXED (0) except the no-argument one, which sets
 * AUTH_TYPE_ANONYMOUS (3). cacheKey is the only mutable field, and nothing in this class reads it.
 */
package com.zaltaria.pelnovia.online

import com.zaltaria.util.StringUtils
import java.net.URLEncoder

open class OFXAuthInfo {

    companion object {
        const val AUTH_TYPE_FIXED: Int = 0
        const val AUTH_TYPE_ONETIME: Int = 1
        const val AUTH_TYPE_HWTOKEN: Int = 2
        const val AUTH_TYPE_ANONYMOUS: Int = 3

        @JvmStatic
        fun fromCacheString(str: String?): OFXAuthInfo? {
            // A null input yields null rather than an empty credential.
            if (str == null) {
                return null
            } else {
                val params: MutableMap<String, String> = HashMap<String, String>()
                StringUtils.parseURLParameters(str, params)
                var authType = AUTH_TYPE_FIXED
                val authTypeStr = params.get("type")
                try {
                    // A non-numeric type value leaves authType at AUTH_TYPE_FIXED.
                    authType = Integer.parseInt(authTypeStr!!)
                } catch (e: NumberFormatException) {
                }
                // Keys that are absent from the text become null fields.
                return OFXAuthInfo(params.get("userid"), params.get("pass"), params.get("extra"), params.get("cookie"), authType)
            }
        }
    }

    val authType: Int
    val userId: String?
    val passwd: String?
    val extraAuth: String?
    private val sessionCookie: String?
    @JvmField
    var cacheKey: String? = null

    /**
     * Anonymous access: every credential field is null and the type is 3.
     */
    constructor() : this(null as String?, null as String?, null as String?, null as String?, 3) {
    }

    /**
     * Fixed credentials with no extra auth and no cookie.
     */
    constructor(userId: String?, passwd: String?) : this(userId, passwd, null as String?, null as String?, 0) {
    }

    constructor(userId: String?, passwd: String?, extraAuth: String?) : this(userId, passwd, extraAuth, null as String?, 0) {
    }

    constructor(userId: String?, passwd: String?, extraAuth: String?, sessionCookie: String?) : this(
        userId,
        passwd,
        extraAuth,
        sessionCookie,
        0) {
    }

    constructor(userId: String?, passwd: String?, extraAuth: String?, sessionCookie: String?, authType: Int) {
        this.authType = authType
        this.userId = userId
        this.passwd = passwd
        this.extraAuth = extraAuth
        this.sessionCookie = sessionCookie
    }

    /**
     * True only when extraAuth was supplied; no check is made for empty text.
     */
    fun hasExtraAuth(): Boolean {
        return this.extraAuth != null
    }

    override fun toString(): String {
        // Leaves out the password, extra auth and cookie, unlike toCacheString.
        return "type=" + this.authType + (if (this.userId != null) "&userid=" + URLEncoder.encode(this.userId) else "")
    }

    /**
     * Produces URL-parameter text that fromCacheString parses back. The output includes the
     * password and session cookie in encoded but readable form; toString returns only the type
     * and user id.
     */
    fun toCacheString(): String {
        // For example, user "jo" with password "p&1" and type 0 gives
        // "type=0&userid=jo&pass=p%261". The encoding stops the & inside values from splitting
        // parameters.
        val sb: java.lang.StringBuffer = java.lang.StringBuffer()
        sb.append("type=")
        sb.append(this.authType)
        if (this.userId != null) {
            sb.append("&userid=")
            sb.append(URLEncoder.encode(this.userId))
        }
        if (this.passwd != null) {
            sb.append("&pass=")
            sb.append(URLEncoder.encode(this.passwd))
        }
        if (this.extraAuth != null) {
            sb.append("&extra=")
            sb.append(URLEncoder.encode(this.extraAuth))
        }
        if (this.sessionCookie != null) {
            sb.append("&cookie=")
            sb.append(URLEncoder.encode(this.sessionCookie))
        }
        return sb.toString()
    }
}
