/*
 * Exception whose message joins the extension ID and the outdated reason.
 */
package com.pelnovia.apps.md.controller

class OutdatedExtensionException(val extensionID: String, val outdatedMessage: String): Exception("Module: '${extensionID}' - $outdatedMessage")
