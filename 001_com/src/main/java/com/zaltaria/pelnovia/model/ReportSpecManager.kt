/*
 * Builds one built-in report spec per generator kind at construction, then serves these together
 * with the memorized specs stored in the book under "mem_rpt". Every list property is a fresh list
 * collected from that combined stream, filtered by the memorized flag and by text or graph type.
 * Registered listeners hear about additions, changes and removals, and a failure in one listener
 * is logged without stopping the rest.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncableItem
import com.zaltaria.util.AppDebug
import java.util.stream.Collectors
import java.util.stream.Stream

class ReportSpecManager(private val book: AccountBook) {
    /**
     * Listeners are called in registration order; removing one that was never added does nothing.
     */
    private val listeners = ArrayList<MemorizedItemListener>()
    private val builtins = ArrayList<ReportSpec>()

    init {
        // The built-in list is filled only here and never changed afterward, so it holds exactly
        // one spec per generator entry.
        for (reportKind in ReportSpec.ReportGenerator.entries) {
            val spec = ReportSpec(book, null, reportKind)
            builtins.add(spec)
        }
    }

    val allMemorizedItems: List<ReportSpec>
        get() = streamItems().filter { it.isMemorized }.collect(Collectors.toList())

    val allBuiltinItems: List<ReportSpec>
        get() = builtins.stream().filter { it.reportGenerator != null }.collect(Collectors.toList())

    val allItems: List<ReportSpec>
        get() = streamItems().collect(Collectors.toList())

    /**
     * Because streamItems runs with its default argument, specs without a generator are already
     * excluded before the type filter runs.
     */
    val graphs: List<ReportSpec>
        get() = itemsWithTypes(setOf(ReportSpec.Type.GRAPH)).collect(Collectors.toList())

    val memorizedGraphs: List<ReportSpec>
        get() = itemsWithTypes(setOf(ReportSpec.Type.GRAPH)).filter { it.isMemorized }.collect(Collectors.toList())

    val reports: List<ReportSpec>
        get() = itemsWithTypes(setOf(ReportSpec.Type.TEXT)).collect(Collectors.toList())

    val memorizedReports: List<ReportSpec>
        get() = itemsWithTypes(setOf(ReportSpec.Type.TEXT)).filter { it.isMemorized }.collect(Collectors.toList())

    private fun itemsWithTypes(typeSet: Set<ReportSpec.Type>): Stream<ReportSpec> {
        return streamItems().filter { rpt -> typeSet.contains(rpt.reportType) }
    }

    fun addListener(listener: MemorizedItemListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: MemorizedItemListener) {
        listeners.remove(listener)
    }

    fun notifyItemAdded(info: ReportSpec) {
        if (info.reportGenerator == null) return
        for (rl in listeners) {
            try {
                rl.memorizedReportAdded(info)
            } catch (th: Throwable) {
                AppDebug.ALL.log(th)
            }
        }
    }

    fun notifyItemModified(info: ReportSpec) {
        if (!info.isMemorized) return
        for (rl in listeners) {
            try {
                rl.memorizedReportModified(info)
            } catch (th: Throwable) {
                AppDebug.ALL.log(th)
            }
        }
    }

    fun notifyItemRemoved(info: ReportSpec) {
        if (!info.isMemorized) return
        for (rl in listeners) {
            try {
                rl.memorizedReportRemoved(info)
            } catch (th: Throwable) {
                AppDebug.ALL.log(th)
            }
        }
    }

    // Built-in reports followed by the memorized ones stored in the book; unless
    // unrecognized is set, items without a known report generator are dropped.
    @JvmOverloads
    fun streamItems(unrecognized: Boolean = false): Stream<ReportSpec> {
        val stream: Stream<ReportSpec> = Stream.concat(
            builtins.stream(),
            book.getItemsWithType("mem_rpt").stream().map { i: SyncableItem? -> i as ReportSpec }
        )
        return if (unrecognized) stream else stream.filter { rpt -> rpt.reportGenerator != null }
    }
}
