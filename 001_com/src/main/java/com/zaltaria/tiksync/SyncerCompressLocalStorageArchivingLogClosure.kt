/*
 * Builds a log message whose period count is the number of keys in the archive map.
 */
package com.zaltaria.tiksync

internal class SyncerCompressLocalStorageArchivingLogClosure(private val filesToArchiveByPeriod: Map<String, List<String>>) : () -> String {
    override fun invoke(): String {
        return "Archiving transaction logs in ${filesToArchiveByPeriod.keys.size} period(s)"
    }
}
