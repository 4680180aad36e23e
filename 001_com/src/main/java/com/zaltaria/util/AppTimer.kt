/*
 * Logs messages stamped with the seconds since construction and, after the first message, the
 * seconds since the previous one. Both overloads skip all work when the logger is disabled.
 */
package com.zaltaria.util

import kotlin.jvm.JvmOverloads

/** Simple class for logging informational messages. This class will include total run time and elapsed time since last message logged. */
class AppTimer @JvmOverloads constructor(timerName: String = "", val logger: AppLogger = AppDebug.DEBUG) {
    private val started = System.currentTimeMillis()
    private val timerPrefix = if (timerName.isBlank()) "" else timerName + ' '
    /**
     * Stays null until the first enabled log call, so that call omits the "(+...)" delta.
     */
    private var lastCheckpoint: Long? = null

    fun log(message: String) {
        if (!logger.isEnabled) return
        val thisTime = System.currentTimeMillis()
        // Millisecond difference divided by 1000.0, e.g. 1500 ms gives 1.5.
        val totalElapsed = (thisTime - started) / 1000.0
        if (lastCheckpoint != null) {
            val elapsedFromPrevious = (thisTime - lastCheckpoint!!) / 1000.0
            val logMessage = "$timerPrefix$message $totalElapsed (+$elapsedFromPrevious) seconds"
            logger.log(logMessage)
            lastCheckpoint = thisTime
        } else {
            val logMessage = "$timerPrefix$message $totalElapsed seconds"
            logger.log(logMessage)
            lastCheckpoint = thisTime
        }
    }

    fun log(lazyMessage: () -> String) {
        // Checked before calling lazyMessage, so the message is never built while logging is
        // disabled.
        if (!logger.isEnabled) return
        log(lazyMessage())
    }
}
