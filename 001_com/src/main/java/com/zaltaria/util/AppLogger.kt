/*
 * Represents one named, switchable log channel that writes to standard error. Every log overload
 * routes into the four-argument log, which returns at once when the logger is disabled, so lazy
 * messages are not built then. stringForObject renders values recursively: strings are quoted,
 * numbers plain, and arrays, lists and maps bracketed. Other objects become their class name
 * followed by reflected properties and getter results, and logObject wraps the result with an
 * optional message. setEnabled is the only writer of isEnabled and reports changes through
 * AppDebug.
 */
package com.zaltaria.util

import java.lang.reflect.Modifier
import java.util.Date
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

class AppLogger(
    val id: String,
    isEnabled:Boolean = false) {

    //******************************
    // Public vars/functions
    //******************************

    var isEnabled : Boolean = isEnabled
        private set

    var showTimestamps : Boolean = true

    var includeInEnableAll : Boolean = true

    var friendlyName : String = id

    var allowToggling : Boolean = true
        private set

    /**
     * Sets the logger enabled/disabled
     * @param notify Whether or not listeners should be notified about this change
     */
    @JvmOverloads
    fun setEnabled(enable:Boolean, notify:Boolean=true) : AppLogger {
        // The id "ALL" is pinned on: setEnabled(false) on it leaves newValue true, so nothing
        // changes and nothing is logged.
        val newValue = id == "ALL" || enable
        if (newValue != this.isEnabled) {
            this.isEnabled = newValue

            val newValueStr = if (newValue) "Enabled" else "Disabled"
            // The safe call matters while AppDebug.ALL is itself being built, because its own
            // setEnabled runs before the field is assigned.
            AppDebug.ALL?.log("Log setting '$id' has been changed to: $newValueStr")

            if (notify) {
                AppDebug.notifyListeners()
            }
        }
        return this
    }

    fun friendlyName(name:String) : AppLogger {
        friendlyName = name
        return this
    }

    fun allowTogglingInUI(enableToggling:Boolean) : AppLogger {
        allowToggling = enableToggling
        return this
    }

    fun setTimestamps(showTimestamps:Boolean) : AppLogger {
        this.showTimestamps = showTimestamps
        return this
    }

    fun log(
        message: String? = null,
        error: Throwable? = null,
        lazyMessage: (()->String)? = null,
        showTimestamp: Boolean = showTimestamps) {

        if (!isEnabled) {
            return
        }
        var msgString = message ?: "<no message>"
        // When both are given the lazy message wins; with neither, "<no message>" is printed.
        if (lazyMessage != null) {
            msgString = lazyMessage()
        }
        if (showTimestamp) {
            // logTimeFormat ends in a space, so the timestamp and the message are separated on the
            // same line.
            System.err.println(logTimeFormat.format(Date()) + msgString)
        } else {
            System.err.println(msgString)
        }
        if (error != null) {
            System.err.println("Error: " + error.localizedMessage)
            error.printStackTrace(System.err)
        }
    }

    fun log(message: String) {
        log(message, null, null, this.showTimestamps)
    }

    fun log(message: String, error: Throwable) {
        log(message, error, null, this.showTimestamps)
    }

    fun log(message: String, error: Throwable, showTimestamp: Boolean) {
        log(message, error, null, showTimestamp)
    }

    fun log(lazyMessage: ()->String) {
        log(null, null, lazyMessage, this.showTimestamps)
    }

    fun log(lazyMessage: ()->String, error: Throwable) {
        log(null, error, lazyMessage, this.showTimestamps)
    }

    fun log(lazyMessage: ()->String, error: Throwable, showTimestamp: Boolean) {
        log(null, error, lazyMessage, showTimestamp)
    }

    fun log(error: Throwable) {
        log(null, error, null, this.showTimestamps)
    }

    /**
     * Matched against lowercased names, so getClass and getKlass getters are skipped as well as
     * the properties.
     */
    private val ignoredProperties = setOf<String>("class", "klass", "getclass", "getklass")
    /**
     * Recursively list properties and values of an object
     */
    @JvmOverloads
    fun stringForObject(
        obj: Any?,
        newlines: Boolean = false,
        linePrefix: String = "",
        maxLevels:Int = 3) : String {
        if (obj==null) {
            return "<null>"
        }
        // Without newlines the linePrefix is dropped entirely, so it only affects multi-line
        // output.
        val lp = if (newlines) linePrefix else ""
        val newLevels = maxLevels - 1
        // get the writing prefix to indent the lines
        val writeprefix = if (newlines) "\n$lp  " else lp
        val plusIndent = if (newlines) "\n$lp" else lp
        if (obj is String) {
            return "\"${obj}\""
        } else if (obj is Number) {
            return obj.toString()
        } else if (obj is Array<*>) {
            // Only arrays check the depth limit; at zero or below they print the first ten
            // characters of their toString instead of recursing, while lists and maps just pass
            // the decremented count on.
            if (maxLevels <= 0) {
                return obj.toString().substring(0 until 10)
            } else {
                val elStr = obj.joinToString(", ", "[", "]", transform = { el ->
                    stringForObject(el, newlines, writeprefix, newLevels)
                })
                return elStr
            }
        } else if (obj is List<*>) {
            val elStr = obj.joinToString(", ", "[", "]", transform = { el ->
                stringForObject(el, newlines, writeprefix, newLevels)
            })
            return elStr
        } else if (obj is Map<*,*>) {
            // Keys are rendered on one line; in the demo map key1 comes out as "key1" -> 2024, and
            // entries are joined inside braces.
            return obj.map { (key, value) ->
                stringForObject(key, maxLevels = newLevels) + " -> " +
                    stringForObject(value, newlines, writeprefix, newLevels)
            }.joinToString(", ", "{", "}")
        } else {
            try {
                val propPrefix = if (newlines) writeprefix else " "
                val valuePrefix = if (newlines) "" else ";"
                var str = "$lp${obj.javaClass.simpleName}:"
                // Property values are inserted with their toString, not through stringForObject,
                // so they are not recursed into.
                val props = obj.javaClass.kotlin.memberProperties
                    .filter { prop ->
                        prop.isAccessible && !ignoredProperties.contains(prop.name.lowercase())
                    }
                for (prp in props) {
                    try {
                        str += "${propPrefix}${prp.name}=${prp.get(obj)}$valuePrefix";
                    } catch (err: Throwable) {
                        // A failing property is logged to DEBUG and skipped, so the remaining ones
                        // still render.
                        AppDebug.DEBUG.log("Error checking object properties", err)
                    }
                }
                // public, non-static, no-argument getters
                val getters = obj.javaClass.methods
                    .filter {
                        it != null && !Modifier.isStatic(it.modifiers) && it.canAccess(obj)
                            && it.parameterCount == 0 && it.name.startsWith("get")
                            && !ignoredProperties.contains(it.name.lowercase())
                    }
                for (getter in getters) {
                    val name = getter.name
                    str += "${propPrefix}${name.removePrefix("get")} -> ${getter.invoke(obj)}${valuePrefix}"
                }
                return str
            } catch (e: Exception) {
                // A failing getter or reflection lookup lands here, and the whole object falls
                // back to its plain toString.
                log("Error calculating log string for object $obj", e)
                return obj.toString()
            }
        }
    }

    /**
     * Logs a string representation of an object, recursing into nested values
     */
    @JvmOverloads
    fun logObject(
        message: String?,
        obj: Any?,
        newlines: Boolean = false,
        linePrefix: String = "",
        maxLevels: Int = 3) {
        // Checked before building the string, so disabled loggers skip the reflection work.
        if (!isEnabled) {
            return
        }
        var s = stringForObject(obj, newlines, linePrefix, maxLevels)
        // A null or empty message leaves the bare rendering; otherwise the line reads "message:
        // rendering".
        if (message != null && message.isNotEmpty()) {
            s = "$message: $s"
        }
        log(s)
    }

    /**
     * Logs a string representation of an object without a message
     */
    fun logObject(obj: Any?, newlines:Boolean = false) {
        logObject(null, obj, newlines)
    }

    override fun toString(): String {
        return "AppLogger: id:'$id' isEnabled:$isEnabled showTimestamps:$showTimestamps" +
            " includeInEnableAll:$includeInEnableAll"
    }
}
