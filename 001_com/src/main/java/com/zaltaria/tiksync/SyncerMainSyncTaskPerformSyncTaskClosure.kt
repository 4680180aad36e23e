/*
 * Builds a log message naming a stale sync log file under Syncer.SYNC_FILE_TXN_PATH_PREFIX that is
 * being deleted.
 */
package com.zaltaria.tiksync

internal class SyncerMainSyncTaskPerformSyncTaskClosure(private val oldFile: String) : () -> String {
    override fun invoke(): String {
        return "deleting stale sync log file: ${Syncer.SYNC_FILE_TXN_PATH_PREFIX}/$oldFile"
    }
}
