/*
 * Builds the same text as the outgoing error closure: the failed file's path under
 * Syncer.OUTGOING_PATH plus the exception.
 */
package com.zaltaria.tiksync

internal class SyncerLoadAllSyncedItemsOutgoingFallbackErrorLogClosure(private val filename: String,
                                                                       private val e: Exception) : () -> String {
    override fun invoke(): String {
        return "error loading txn file ${Syncer.OUTGOING_PATH}/$filename; continuing. error: $e"
    }
}
