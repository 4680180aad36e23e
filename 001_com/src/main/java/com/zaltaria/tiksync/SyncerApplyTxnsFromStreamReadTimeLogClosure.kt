/*
 * Builds a log line giving how many entries were read and how long it took, measured from
 * startTime.
 */
package com.zaltaria.tiksync

import java.util.concurrent.atomic.AtomicReference

internal class SyncerApplyTxnsFromStreamReadTimeLogClosure(private val txns: AtomicReference<Int?>,
                                                           private val startTime: Long) : () -> String {
    override fun invoke(): String {
        // Elapsed milliseconds divided by 1000.0 give fractional seconds, so 2500 ms prints 2.5;
        // the count is read when invoked, and a null count prints as null.
        return "DATA: read ${txns.get()} entries in ${(System.currentTimeMillis() - startTime) / 1000.0} seconds"
    }
}
