/*
 * Builds a log message showing the byte count in totalBytesToUpload, read when invoked; a null
 * value prints as null.
 */
package com.zaltaria.tiksync

import java.util.concurrent.atomic.AtomicReference

internal class SyncerPushOutgoingTxnsBufferSizeLogClosure(private val totalBytesToUpload: AtomicReference<Long?>) : () -> String {
    override fun invoke(): String {
        return "there are txns to buffer in the outgoing file (" + totalBytesToUpload.get() + " bytes)"
    }
}
