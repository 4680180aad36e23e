package com.zaltaria.pelnovia.model

/**
 * An interface for listeners who are to be notified when memorized reports change in the user's
 * book of accounts.
 */
interface MemorizedItemListener {
    /** Callback when a memorized report is added.
     * @param spec  The memorized report that has been added.
     */
    fun memorizedReportAdded(spec: ReportSpec?)

    /** Callback when a memorized report is being modified.
     * @param spec  The memorized report that is being modified.
     */
    fun memorizedReportModified(spec: ReportSpec?)

    /** Callback when a memorized report is being removed.
     * @param spec  The memorized report that is being removed.
     */
    fun memorizedReportRemoved(spec: ReportSpec?)
}
