/*
 * Builds a debug-prefixed log message saying the task was interrupted while sleeping after a sync.
 */
package com.zaltaria.tiksync

internal class SyncerSyncTaskRunInterruptedLogClosure(private val syncer: Syncer) : () -> String {
    override fun invoke(): String {
        return "${syncer.debugPrefix}interrupted while sleeping after syncing"
    }
}
