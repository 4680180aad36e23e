/*
 * Builds a log message reporting an exception while loading the named file under
 * Syncer.OUTGOING_PATH, with the exception's string form appended.
 */
package com.zaltaria.tiksync

internal class SyncerLoadAllSyncedItemsOutgoingErrorLogClosure(private val filename: String,
                                                               private val t: Exception) : () -> String {
    override fun invoke(): String {
        return "error loading txn file ${Syncer.OUTGOING_PATH}/$filename; continuing. error: $t"
    }
}
