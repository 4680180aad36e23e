/*
 * Builds a log message for a failed deletion of outgoing transaction files, saying that timestamp
 * conflict resolution covers it.
 */
package com.zaltaria.tiksync

internal class SyncerSaveNewTrunkFileOutgoingDeleteErrorLogClosure(private val e: Exception) : () -> String {
    override fun invoke(): String {
        return "error deleting outgoing transaction files ($e). It's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU"
    }
}
