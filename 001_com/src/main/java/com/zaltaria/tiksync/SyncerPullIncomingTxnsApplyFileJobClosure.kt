/*
 * Runs as a suspend job that applies one incoming txn file and updates two shared
 * AtomicReferences: a cleanup flag and a processed-file counter.
 */
package com.zaltaria.tiksync

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

// downloads and applies one incoming txn file, then counts it as processed
internal class SyncerPullIncomingTxnsApplyFileJobClosure(private val txnFileInfo: Syncer.TxnFileInfo,
                                                         private val syncFolder: SyncFolder,
                                                         private val needsCleanup: AtomicReference<Boolean?>,
                                                         private val filesProcessed: AtomicReference<Int?>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The flag is only set to true here and never reset, so a single true result marks cleanup
        // as needed.
        if (txnFileInfo.downloadAndApply(syncFolder)) {
            needsCleanup.set(true)
        }
        // The !! requires the counter to start non-null, or a NullPointerException is thrown; the
        // file is counted whether or not the apply returned true.
        filesProcessed.set(filesProcessed.get()!! + 1)
    }
}
