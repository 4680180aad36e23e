/*
 * Builds the pre-2024 sidebar migration summary message. It reads both counters only when invoked,
 * so the text shows the values they hold at that moment.
 */
package com.pelnovia.apps.md.view.gui.sidebar

import java.util.concurrent.atomic.AtomicReference

internal class SidebarNodeListMigrateFromPre2024ConfigurationSummaryLogClosure(val numAdded: AtomicReference<Int?>,
                                                                               val numRemoved: AtomicReference<Int?>): () -> String {

    override fun invoke(): String =
        "Migrated sidebar settings. Added: ${numAdded.get()} and removed: ${numRemoved.get()} items"
}
