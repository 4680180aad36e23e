/*
 * Builds a log message saying transactions are being pulled from the given txn file, shown through
 * its toString.
 */
package com.zaltaria.tiksync

internal class SyncerTxnFileInfoDownloadAndApplyPullingLogClosure(private val txnFileInfo: Syncer.TxnFileInfo) : () -> String {
    override fun invoke(): String {
        return "tiksync: pulling transactions from $txnFileInfo"
    }
}
