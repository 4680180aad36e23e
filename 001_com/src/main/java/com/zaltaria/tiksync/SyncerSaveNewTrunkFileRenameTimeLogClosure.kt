/*
 * Builds a log message giving the seconds elapsed since the time held in startTime; because of the
 * !!, a null value throws.
 */
package com.zaltaria.tiksync

import java.util.concurrent.atomic.AtomicReference

internal class SyncerSaveNewTrunkFileRenameTimeLogClosure(private val startTime: AtomicReference<Long?>) : () -> String {
    override fun invoke(): String {
        return "DATA: renaming/pushing from temp file took an additional ${(System.currentTimeMillis() - startTime.get()!!) / 1000.0} seconds"
    }
}
