/*
 * Builds a log message saying the txn file, shown through its toString, is being retrieved and
 * re-encrypted.
 */
package com.zaltaria.tiksync

internal class SyncerTxnFileInfoDownloadAndApplyClosure(private val txnFileInfo: Syncer.TxnFileInfo) : () -> String {
    override fun invoke(): String {
        return "tiksync: retrieving and re-encrypting txn file: $txnFileInfo"
    }
}
