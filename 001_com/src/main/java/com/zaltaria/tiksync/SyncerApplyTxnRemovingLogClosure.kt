/*
 * Lazily builds a log message naming the item ID being removed.
 */
package com.zaltaria.tiksync

internal class SyncerApplyTxnRemovingLogClosure(private val itemID: String) : () -> String {
    override fun invoke(): String {
        return "removing: $itemID"
    }
}
