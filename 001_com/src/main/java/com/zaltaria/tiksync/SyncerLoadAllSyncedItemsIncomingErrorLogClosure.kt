/*
 * Builds a log message reporting an exception while loading the named file under
 * Syncer.INCOMING_PATH, with the exception's string form appended.
 */
package com.zaltaria.tiksync

internal class SyncerLoadAllSyncedItemsIncomingErrorLogClosure(private val filename: String,
                                                               private val e: Exception) : () -> String {
    override fun invoke(): String {
        return "error loading txn file ${Syncer.INCOMING_PATH}/$filename; continuing. error: $e"
    }
}
