/*
 * Builds a log message naming the most recent trunk file, followed by the trunk file list printed
 * through its toString.
 */
package com.zaltaria.tiksync

internal class SyncerPullIncomingTxnsNewTrunkLogClosure(private val mostRecentTrunkFileName: String,
                                                        private val newTrunkFiles: ArrayList<Syncer.TxnFileInfo>) : () -> String {
    override fun invoke(): String {
        return "tiksync: found new trunk file: $mostRecentTrunkFileName out of all known trunk files: $newTrunkFiles"
    }
}
