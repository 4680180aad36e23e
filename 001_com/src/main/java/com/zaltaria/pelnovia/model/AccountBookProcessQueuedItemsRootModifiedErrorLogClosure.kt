/*
 * Builds, on demand, the log message for a failed root-folder modified-date update.
 */
package com.zaltaria.pelnovia.model

internal class AccountBookProcessQueuedItemsRootModifiedErrorLogClosure(private val th: Throwable) : () -> String {
    override fun invoke(): String {
        return "Error updating last modified date on root folder: $th"
    }
}
