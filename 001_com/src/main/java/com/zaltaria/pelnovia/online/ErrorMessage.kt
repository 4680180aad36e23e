/*
 * Holds one online-banking error: a numeric code, an optional message, an optional resource key
 * for local text, and optionally the service and account involved. The three constructors differ
 * only in which of fi and account are left null.
 */
package com.zaltaria.pelnovia.online

import com.zaltaria.pelnovia.model.OnlineAccountProxy
import com.zaltaria.pelnovia.model.OnlineService

class ErrorMessage {

    /**
     * Numeric values that are compared against errorCode.
     */
    object Codes {
        const val OFX_INVALID_SIGNON_ERRCODE = 15500
        const val MDPLUS_ITEM_EXPIRED: Int = 880011
        const val INVALID_ACCESS_TOKEN: Int = 880012
        const val PRODUCT_NOT_READY: Int = 880013
    }

    val errorCode: Int
    val errorMessage: String?
    @get:JvmName("getFI")
    val fi: OnlineService?
    val account: OnlineAccountProxy?
    val localMessageKey: String?

    constructor(
        errorCode: Int,
        errorMessage: String?,
        localMessageKey: String?,
        fi: OnlineService?,
        account: OnlineAccountProxy?
    ) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        this.localMessageKey = localMessageKey
        this.fi = fi
        this.account = account
    }

    constructor(errorCode: Int, errorMessage: String?, localMessageKey: String?, fi: OnlineService?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        this.localMessageKey = localMessageKey
        this.fi = fi
        this.account = null
    }

    constructor(errorCode: Int, errorMessage: String?, localMessageKey: String?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        this.localMessageKey = localMessageKey
        this.fi = null
        this.account = null
    }

    /**
     * For example, code 15500 with message "x" and key "k" gives "(15500) x [k]". A null key drops
     * the bracket part, and a null message prints as "null".
     */
    override fun toString(): String {
        return "(" + this.errorCode + ") " + this.errorMessage + (if (this.localMessageKey != null) " [" + this.localMessageKey + "]" else "")
    }
}
