package com.pelnovia.apps.md.controller

import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Wraps a dispatcher and counts tasks that have been dispatched but have not finished.
 */
class CountingTaskDispatcher(
    dispatcher: CoroutineDispatcher
) : CoroutineDispatcher() {

    private val taskCount = AtomicInteger(0)

    private val wrappedDispatcher = dispatcher

    override fun dispatch(
        context: CoroutineContext,
        block: Runnable
    ) {
        // Incremented before handing off, so a queued task already counts as pending.
        taskCount.incrementAndGet()
        wrappedDispatcher.dispatch(
            context,
            Runnable {
                try {
                    block.run()
                } finally {
                    // In finally so a throwing task still decrements the count.
                    taskCount.decrementAndGet()
                }
            }
        )
    }

    fun getPendingTaskCount(): Int {
        return taskCount.get()
    }
}
