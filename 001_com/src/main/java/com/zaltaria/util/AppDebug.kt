/*
 * Keeps a single registry of named AppLogger instances keyed by id, with a few predefined loggers,
 * and tells registered listeners when flags change. logger() creates the shared instance for an
 * id, or returns the one already there. enableAllFlags and disableAllFlags switch every logger
 * marked includeInEnableAll without notifying per logger, then notify listeners once. The
 * predefined loggers are built during object initialization, so the map and listener list must be
 * declared before them.
 */
package com.zaltaria.util

object AppDebug {

    //******************************
    // Interface Defs
    //******************************

    interface AppDebugListener {
        fun debugFlagsUpdated(flags: AppDebug)
    }

    //******************************
    // Instance Variables
    //******************************

    private val loggers = mutableMapOf<String,AppLogger>()

    private var debugListeners = mutableListOf<AppDebugListener>()

    //******************************
    // Public vars/functions
    //******************************

    @JvmField
    val ALL = logger("ALL").setEnabled(true, false)
        .friendlyName("General Information").allowTogglingInUI(false)

    @JvmField
    val DEBUG = logger("DEBUG").friendlyName("Debugging Information")

    @JvmField
    val UNDO = logger("UNDO").friendlyName("Undoable/Redoable Changes")

    @JvmField
    val SYNC = logger("SYNC").friendlyName("Syncing Information")

    @JvmField
    val SYNC_DATA: AppLogger = logger("SYNC_DATA").apply {
            // Left out of enableAllFlags and disableAllFlags, so it changes only when set
            // individually.
            this.includeInEnableAll = false
            this.showTimestamps = true
            this.friendlyName("Contents of Synced Data")
    }
    @JvmStatic
    val allLoggers: List<AppLogger>
        get() {
            // Copies the values, so callers iterate a snapshot in insertion order even if loggers
            // are added meanwhile.
            return loggers.values.toList()
        }

    @JvmStatic
    fun logger(id: String): AppLogger {
        // With getOrPut, a repeated id returns the existing logger with its settings kept; new
        // ones start disabled.
        return loggers.getOrPut(id) {
            AppLogger(id, false)
        }
    }

    @JvmStatic
    fun notifyListeners() {
        for (listener in debugListeners) {
            listener.debugFlagsUpdated(this)
        }
    }

    /**
     * Adds the specified listener to the list of listeners notified of a change to the flags
     */
    @JvmStatic
    fun addFlagListener(listener: AppDebugListener) {
        debugListeners.add(listener)
    }

    @JvmStatic
    fun removeFlagListener(listener: AppDebugListener) {
        debugListeners.remove(listener)
    }

    /**
     * Enables every logger that is included in enable-all
     */
    @JvmStatic
    fun enableAllFlags() {
        for (logger in allLoggers) {
            if (logger.includeInEnableAll) {
                // Passing notify=false avoids a listener round per logger; the single
                // notifyListeners call after the loop covers them all.
                logger.setEnabled(true, false)
            }
        }
        notifyListeners()
        ALL.log("All debug flags enabled")
    }

    /**
     * Disables every logger that is included in enable-all
     */
    @JvmStatic
    fun disableAllFlags() {
        for (logger in allLoggers) {
            if (logger.includeInEnableAll) {
                logger.setEnabled(false, false)
            }
        }
        notifyListeners()
        ALL.log("All debug flags disabled")
    }

    @JvmStatic
    fun main(argv:Array<String>) {
        val val1: Map<String, Any> = mapOf("key1" to ("val1"), "key2" to "val2")
        val val2 = mapOf("key1b" to ("val1b"), "key2b" to "val2b")
        val map:MutableMap<String,Any> = mutableMapOf()
        map.put("key1", 2024)
        map.put("key2", "a nice simple string")
        map.put("listkey", listOf(val1, val2))

        ALL.logObject("without newlines", map, false)
        ALL.logObject("WITH newlines", map, true, "X>> ", 5)
    }

}
