/*
 * Endpoints of one remote API: each constant appends its path to a shared base address, and getURI
 * parses that string, throwing URISyntaxException when it is malformed.
 */
package com.pelnovia.apps.md.controller.olb

import java.net.URI
import java.net.URISyntaxException

enum class MDPlusURLs(path: String){
    REGISTER_PUBKEY("register_key"),
    KEY_STATUS_BASE("get_status"),
    SHOW_ACCOUNT("me"),
    EXCHANGE_SIG_FOR_TOKEN("get_token"),
    GET_NONCE("get_nonce"),
    PLAID_LINK("plaid_link"),
    REMOVE_KEY_PAYLOAD("del_key_payload"),
    SET_TOKEN_COOKIE("set_token");

    private val url = "https://service.vendor.example/api/$path"
    fun getURL():String = url
    @Throws(URISyntaxException::class)
    fun getURI():URI = URI(getURL())
}
