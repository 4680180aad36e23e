package com.pelnovia.apps.md.view.gui.reporttool

import javax.swing.JTextField

class TableReportViewerTitleLabelClosure internal constructor() : JTextField("") {
    // transparent, no border etc, so it "blends in"
    override fun updateUI() {
        super.updateUI()
        border = null
        isOpaque = false
        background = null
    }
}
