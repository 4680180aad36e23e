/*
 * Builds, on demand, a log line for a loaded book: each given root account as "name (uuid)", then
 * how many objects the book holds under each key of objectsByTypeAndID.
 */
package com.zaltaria.pelnovia.model

internal class AccountBookPerformPostLoadVerificationClosure(private val foundRoots: List<Account>,
                                                             private val book: AccountBook)
    : () -> String {

    override fun invoke(): String {
        val foundRootIDs = foundRoots.map { acct ->
            "${acct.accountName} (${acct.uuid})"
        }.joinToString(", ")
        // Each entry's value size is the object count for that key.
        val objectCountStr = book.objectsByTypeAndID.map { entry ->
            "${entry.key}: ${entry.value.size}"
        }.joinToString(", ")
        return "validating file ${book.name}: " +
                "root=$foundRootIDs " +
                "object counts: $objectCountStr"
    }
}
