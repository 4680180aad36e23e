/*
 * Builds a two-line log message for a failed incoming file deletion, saying that timestamp
 * conflict resolution will handle the leftover file.
 */
package com.zaltaria.tiksync

internal class SyncerSaveNewTrunkFileIncomingDeleteErrorLogClosure(private val inFilePath: String,
                                                                   private val e: Exception) : () -> String {
    override fun invoke(): String {
        return "error deleting incoming transaction file ($inFilePath): $e"+"\nIt's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU"
    }
}
