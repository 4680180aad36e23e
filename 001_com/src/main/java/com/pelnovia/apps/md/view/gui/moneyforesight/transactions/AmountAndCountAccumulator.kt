/*
 * Sums long values and counts the additions with atomic counters, so several threads can add to
 * one instance.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.transactions

import java.util.concurrent.atomic.AtomicLong

class AmountAndCountAccumulator {

    private final val amount = AtomicLong()
    private final val count = AtomicLong()

    fun add(value: Long) {
        amount.addAndGet(value)
        count.incrementAndGet()
    }

    fun result(): AmountAndCount {
        return AmountAndCount(amount.toLong(), count.toLong())
    }
}
