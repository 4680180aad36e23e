/*
 * A JTable over the report table model that stays transparent and gridless, on the default
 * background, after look-and-feel updates.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.view.gui.MDColors

import javax.swing.JTable

class TableReportViewerReportTableClosure internal constructor(model: TableReportViewer.ReportTableModel?) : JTable(model) {
    override fun updateUI() {
        super.updateUI()
        // Made non-opaque so what lies behind the table shows through.
        setOpaque(false)
        background = MDColors.getSingleton().defaultBackground
        setShowGrid(false)
    }
}
