/*
 * Builds a summary log line giving how many txn files were applied, out of the list's size, and
 * the milliseconds elapsed.
 */
package com.zaltaria.tiksync

import java.util.concurrent.atomic.AtomicReference

internal class SyncerPullIncomingTxnsAppliedCountLogClosure(private val filesProcessed: AtomicReference<Int?>,
                                                            private val txnFiles: List<Syncer.TxnFileInfo>,
                                                            private val startTime: Long) : () -> String {
    override fun invoke(): String {
        // The counter is read when the message is built, so it includes only increments made
        // before then, for example 3 of 5 files in 120 ms.
        return "SYNC: applied ${filesProcessed.get()} new txn files (of ${txnFiles.size} total) in ${System.currentTimeMillis() - startTime} ms"
    }
}
