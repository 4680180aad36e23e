/*
 * Wraps the report table in a scroll pane whose vertical scrollbar is always shown and whose
 * horizontal scrollbar appears only when needed.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.view.gui.MDColors

import javax.swing.BorderFactory
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants

class TableReportViewerScrollPaneClosure internal constructor(report: TableReportViewerReportTableClosure?) : JScrollPane(
    report,
    ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED,
) {
    override fun updateUI() {
        super.updateUI()
        // The empty border and background are set after super.updateUI(), which would otherwise
        // bring back the look-and-feel defaults.
        border = BorderFactory.createEmptyBorder()
        background = MDColors.getSingleton().defaultBackground
    }
}
