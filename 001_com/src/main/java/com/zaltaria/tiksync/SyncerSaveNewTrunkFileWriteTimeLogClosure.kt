/*
 * Reports the seconds since the stored start time for the write step, so 1500 ms elapsed prints
 * 1.5.
 */
package com.zaltaria.tiksync

import java.util.concurrent.atomic.AtomicReference

internal class SyncerSaveNewTrunkFileWriteTimeLogClosure(private val startTime: AtomicReference<Long?>) : () -> String {
    override fun invoke(): String {
        return "DATA: finished writing in ${(System.currentTimeMillis() - startTime.get()!!) / 1000.0} seconds"
    }
}
