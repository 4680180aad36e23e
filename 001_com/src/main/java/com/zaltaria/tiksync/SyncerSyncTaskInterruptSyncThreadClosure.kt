/*
 * Builds a log message, prefixed with syncer.debugPrefix, saying the named sync task is being
 * given a kick.
 */
package com.zaltaria.tiksync

internal class SyncerSyncTaskInterruptSyncThreadClosure(private val syncer: Syncer,
                                                        private val syncTask: Syncer.SyncTask) : () -> String {
    override fun invoke(): String {
        return "${syncer.debugPrefix}giving sync task '${syncTask.name}' a kick"
    }
}
