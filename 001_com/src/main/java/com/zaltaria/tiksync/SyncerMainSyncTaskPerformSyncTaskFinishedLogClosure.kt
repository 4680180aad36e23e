/*
 * Builds a finished-pass log message from syncer.currentSyncStats.debugString, read when invoked
 * rather than at construction.
 */
package com.zaltaria.tiksync

internal class SyncerMainSyncTaskPerformSyncTaskFinishedLogClosure(private val syncer: Syncer) : () -> String {
    override fun invoke(): String {
        return "Finished sync pass:\n" + syncer.currentSyncStats.debugString
    }
}
