package com.zaltaria.util

import okio.Buffer
import okio.ForwardingSource
import okio.Source

/**
 * A source that counts the bytes read through it (for progress reporting).
 */
class CountingSource(delegate: Source) : ForwardingSource(delegate) {
    /**
     * Volatile lets other threads see progress, but += is not atomic, so only one thread may read
     * through this source.
     */
    @Volatile
    var bytesReadCount: Long = 0L
        private set

    override fun read(sink: Buffer, byteCount: Long): Long {
        val n = super.read(sink, byteCount)
        // At end of stream the read returns -1, so only positive counts are added.
        if (n > 0) bytesReadCount += n
        return n
    }
}
