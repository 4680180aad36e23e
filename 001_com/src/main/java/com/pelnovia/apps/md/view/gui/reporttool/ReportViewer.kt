/*
 * Keeps the older three-argument setReport calls working by forwarding them to the single-argument
 * setReport inherited from TableReportViewer.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.view.gui.PelnoviaGUI

// Review: Merge this into TableReportViewer?
class ReportViewer(mdGUI: PelnoviaGUI) : TableReportViewer(mdGUI) {

    @Deprecated("")
    fun setReport(report: Report2, colWidths: IntArray?, colOrder: IntArray?) {
        // Column widths and order are not used here; only the report is passed on.
        setReport(report)
    }

    @Deprecated("")
    fun setReport(report: Report, colWidths: IntArray?, colOrder: IntArray?) {
        // A legacy Report is converted to Report2 first, then goes through the overload above.
        setReport(report.convertToNewReport(), colWidths, colOrder)
    }

}
