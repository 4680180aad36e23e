/*
 * Shows sync progress in a TaskIndicator while the syncer finishes a forced pull.
 * waitForLocalReset hands a SyncResetTask to the indicator. The task registers itself for status
 * callbacks, starts background syncing if none is running, and then polls needsForcePull.
 * Meanwhile the callbacks update the indicator's label and progress value.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.tiksync.SyncListener
import com.zaltaria.tiksync.SyncStatus
import com.zaltaria.tiksync.Syncer

class SyncStatusMonitor(val mdGUI: PelnoviaGUI,
                        val book: AccountBook,
                        val syncer: Syncer) {

    val taskWin: TaskIndicator = TaskIndicator(mdGUI, null, true)

    fun waitForLocalReset() {
        taskWin.invokeTask(SyncResetTask(), mdGUI.strings.initial_sync_msg)
    }

    inner class SyncResetTask() : Runnable, SyncListener {
        override fun run() {
            syncer.addSyncListener(this)
            taskWin.setValue(-1.0)
            if(!syncer.isSyncing()) {
                syncer.runInBackground()
            }
            // Polls once a second, so run returns only after needsForcePull turns false.
            while(syncer.needsForcePull) {
                Thread.sleep(1000)
            }
        }

        override fun willProcessIncomingUpdates() {
        }

        override fun didProcessIncomingUpdates() {
        }

        override fun syncStatusUpdated(status: SyncStatus) {
            val msg = status.message ?: mdGUI.strings.initial_sync_msg
            taskWin.setLabel(msg)
            val processed = status.processedCount
            val total = status.totalToProcessCount
            // Unusable counts fall back to the same -1.0 value set at the start, which also avoids
            // dividing by zero; 25 processed of 100 gives 0.25.
            if(processed<0 || total<=0) {
                taskWin.setValue(-1.0)
            } else {
                taskWin.setValue(processed.toDouble() / total)
            }
        }
    }
}
