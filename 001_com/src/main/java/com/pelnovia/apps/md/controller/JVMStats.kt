/*
 * Captures the JVM's processor count and memory figures at one moment and formats them as a single
 * status line. Each read of jVMStats builds a new snapshot, and all derived values are computed
 * once at construction.
 */
package com.pelnovia.apps.md.controller

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

object JVMStats {
    class JVMStatsSnapshot(var availableProcessors: Int, var maxMemory: Long, var totalMemory: Long, var freeMemory: Long) {
        val format: NumberFormat = DecimalFormat.getCompactNumberInstance(Locale.ROOT, NumberFormat.Style.LONG).apply {
            maximumFractionDigits = 2
        }
        var usageWarningAt: Double = 60.0
        /**
         * Runtime reports Long.MAX_VALUE when the heap has no upper bound, and the limit is then
         * printed as "no limit".
         */
        var noLimit: Boolean = this.maxMemory == Long.MAX_VALUE
        var usedMemory: Long = this.totalMemory - this.freeMemory
        /**
         * Computed once from the constructor values, so changing totalMemory or freeMemory
         * afterwards does not update it. Example: total 512, free 128 and max 1024 give used 384
         * and 37.5 percent.
         */
        var usagePct: Double = if (this.maxMemory != 0L) {
            val dUsed = usedMemory.toDouble()
            val dMax = this.maxMemory.toDouble()
            dUsed / dMax * 100.0
        } else {
            0.0
        }

        override fun toString(): String {
            val maxMemString = if (noLimit) "no limit" else format.format(maxMemory)
            val usagePercent = format.format(usagePct)
            // The percentage is appended only when usage reaches usageWarningAt, which defaults to
            // 60.
            val maxWarning = if (usagePct < usageWarningAt) "" else ", usage is $usagePercent% of limit"
            return "JVM status: cores: " + availableProcessors +
                    ", maxmem: " + maxMemString +
                    ", allocated: " + format.format(totalMemory) +
                    ", used: " + format.format(usedMemory) +
                    ", free: " + format.format(freeMemory) +
                    maxWarning
        }
    }
    /**
     * Marked JvmStatic so Java callers can reach it as a static method. Every call queries Runtime
     * again.
     */
    @JvmStatic
    val jVMStats: JVMStatsSnapshot
        get() {
            val runTime = Runtime.getRuntime()
            val maxMemory = runTime.maxMemory()
            val availableProcessors = runTime.availableProcessors()
            val totMemoryAllocated = runTime.totalMemory()
            val freeMemory = runTime.freeMemory()
            return JVMStatsSnapshot(availableProcessors, maxMemory, totMemoryAllocated, freeMemory)
        }
}
