package com.zaltaria.tiksync

import com.zaltaria.util.StringUtils

/**
 * Describes the current state of an attached [SyncStorage].  This is used
 * to provide a live view on the current state the SyncStorage in your UI.
 *
 */
class SyncStatus {

    /**
     * Returns a status code describing the current state of the sync operation.  Using this status code, you can
     * decide to show different UI elements and texts to the user depending on the need.
     */
    val statusCode: StatusCode
    /**
     * Returns a human readable message describing the current status.  This message can be shown to the user to update
     * them on the current sync state.
     *
     * @return  the human readable message describing the current status
     */
    val message: String?
    /**
     * If an operation is in progress that has a known "total item count", then this
     * field will be set to be the current count for the number of items that have been processed.
     *
     * @return the number of changes that have been processed thus far, or `0` if not in use
     */
    val processedCount: Int
    /**
     * When detecting changes of content to sync, it may have a known "total entry count", so you know
     * how many items remain to faulted in and checked for syncing requirements.  The count will be
     * specified as the total number of entries.
     *
     * @return the number of changes that remain to be received, or `0` if not in use
     */
    val totalToProcessCount: Int

    /** Creates a SyncStatus object. This object is generally created by the SyncStorage system and reported to the rest of the application  */
    constructor(
        statusCode: StatusCode,
        message: String?,
        processedCount: Int,
        totalToProcessCount: Int
    ) {
        // The fields are set once and never change, so a status is a fixed snapshot that can be
        // handed between threads.
        this.statusCode = statusCode
        this.message = message
        this.processedCount = processedCount
        this.totalToProcessCount = totalToProcessCount
    }

    /** Creates a default SyncStatus object, which indicates the syncer has started but is not in the middle of an operation yet  */
    constructor() : this(StatusCode.OK, null, 0, 0) {}

    /**
     * An example output is "SYNCING: Syncing: Processed 2 of 5 changes".
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(statusCode).append(": ")
        // Codes without a case here, such as PAUSED or PULLING_CHANGES, print only the enum name
        // followed by ": ".
        when (statusCode) {
            StatusCode.NOT_AUTHENTICATED -> sb.append("Not authenticated")
            StatusCode.IO_ERROR -> sb.append("I/O Error")
            StatusCode.OFFLINE -> sb.append("Offline")
            StatusCode.OUTDATED_SYNC_DATA -> sb.append("Outdated sync data")
            StatusCode.SYNCING -> sb.append("Syncing")
            StatusCode.OK -> sb.append("OK")
            else -> {}
        }

        // A null or empty message adds nothing, so the text never ends in a dangling ": ".
        if (! StringUtils.isEmpty(message)) {
            sb.append(": ").append(message)
        }
        // Counts appear when either is positive. For example 3 and 10 give "Processed 3 of 10
        // changes", and 0 and 0 add nothing.
        if (processedCount > 0 || totalToProcessCount > 0) {
            sb.append(": ").append("Processed $processedCount of $totalToProcessCount changes")
        }
        return sb.toString()
    }

    /**
     * needsAttention depends on this set of constants, so a new constant returns false from it
     * unless it is added to that list.
     */
    enum class StatusCode {

        /** we were attempting to sync with a remote server, but something went wrong with auth credentials  */
        NOT_AUTHENTICATED,
        /** this SyncStorage has not been configured properly and therefore can't be used for syncing (e.g. bad url/path)  */
        NOT_CONFIGURED,
        /** an I/O error occurred while the SyncStorage was trying to sync  */
        IO_ERROR,
        /** the device that is running the SyncStorage is offline, so it can't sync  */
        OFFLINE,
        /** The SyncStorage is trying to sync, but the local data is "outdated", so the sync can't take place  */
        OUTDATED_SYNC_DATA,
        /** the SyncStorage is trying to sync, no errors here  */
        SYNCING,
        /** the SyncStorage is checking to see what's changed  */
        CHECKING_SYNC_STATE,
        /** the SyncStorage is in the process syncing up the current state to a remote location, replacing anything that was there  */
        RESETTING_SYNC_FOLDER,
        /** the SyncStorage is in the process of syncing the remote location, replacing local data in the process  */
        RESETTING_LOCAL_FOLDER,

        /** the SyncStorage is pulling changes from a remote location into the local state  */
        PULLING_CHANGES,
        /** the SyncStorage is pushing changes from the local state out to a remote location  */
        PUSHING_CHANGES,

        /** the SyncStorage is paused  */
        PAUSED,

        /** the SyncStorage is stopped/not syncing  */
        STOPPED,

        /** everything is OK, no errors here  */
        OK;

        /**
         * Returns `true` if the sync status represents a "bad" state, i.e. the user needs to do something like
         * pay to upgrade their hosted sync account, or a password needs to be entered.
         *
         * @return `true` if the status represents a state that should cause a "warning" to be shown to the user, or `false` otherwise.
         */
        fun needsAttention(): Boolean {
            // Only error-like codes count. In-progress, paused, stopped and OK states all return
            // false.
            return when (this) {
                NOT_AUTHENTICATED,
                NOT_CONFIGURED,
                IO_ERROR,
                OFFLINE,
                OUTDATED_SYNC_DATA -> true

                else -> false
            }
        }
    }
}
