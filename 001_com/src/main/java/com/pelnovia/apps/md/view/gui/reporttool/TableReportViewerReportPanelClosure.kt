/*
 * A GridBagLayout panel for the report body that reapplies the default background on every
 * look-and-feel update.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.view.gui.MDColors

import java.awt.GridBagLayout

import javax.swing.JPanel

class TableReportViewerReportPanelClosure internal constructor(gridbag: GridBagLayout?) : JPanel(gridbag) {
    override fun updateUI() {
        super.updateUI()
        // Set after super.updateUI() so the look-and-feel default does not overwrite it.
        background = MDColors.getSingleton().defaultBackground
    }
}
