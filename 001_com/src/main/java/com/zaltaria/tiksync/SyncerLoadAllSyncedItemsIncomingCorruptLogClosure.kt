/*
 * Builds a warning that the named incoming txn file may be corrupted, so the rest of it is
 * skipped.
 */
package com.zaltaria.tiksync

internal class SyncerLoadAllSyncedItemsIncomingCorruptLogClosure(private val filename: String) : () -> String {
    override fun invoke(): String {
        return "warning: incoming txn file '$filename' may have been corrupted. Skipping the remainder, but it may be best to delete it."
    }
}
