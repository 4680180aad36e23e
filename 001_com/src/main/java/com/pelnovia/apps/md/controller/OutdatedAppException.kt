/*
 * Exception that carries an extension ID and a reason, both joined into its message.
 */
package com.pelnovia.apps.md.controller

class OutdatedAppException(
    val extensionID: String,
    val outdatedMessage: String
) : Exception("Module: '${extensionID}' - $outdatedMessage")
