/*
 * Builds a log message saying a trunk file is ignored because the file named by
 * mostRecentTrunkFileName obsoletes it.
 */
package com.zaltaria.tiksync

internal class SyncerPullIncomingTxnsObsoleteTrunkLogClosure(private val txnFileInfo: Syncer.TxnFileInfo,
                                                             private val mostRecentTrunkFileName: String) : () -> String {
    override fun invoke(): String {
        return "tiksync: ignoring trunk file '${txnFileInfo.filename} because it's obsoleted by $mostRecentTrunkFileName"
    }
}
