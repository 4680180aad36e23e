/*
 * Builds a log message saying that reading txns from the given file, shown through its toString,
 * has finished.
 */
package com.zaltaria.tiksync

internal class SyncerTxnFileInfoDownloadAndApplyFinishedLogClosure(private val txnFileInfo: Syncer.TxnFileInfo) : () -> String {
    override fun invoke(): String {
        return "tiksync: finished reading txns from $txnFileInfo"
    }
}
