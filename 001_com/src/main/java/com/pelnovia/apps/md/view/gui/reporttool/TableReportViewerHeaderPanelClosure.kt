/*
 * A GridBagLayout panel that sets its background to the header colour each time the look and feel
 * updates.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.view.gui.MDColors

import java.awt.GridBagLayout

import javax.swing.JPanel

class TableReportViewerHeaderPanelClosure internal constructor(gridbag: GridBagLayout?) : JPanel(gridbag) {
    override fun updateUI() {
        super.updateUI()
        // Reading the colour inside updateUI picks up the current scheme after every UI change.
        background = MDColors.getSingleton().headerBG
    }
}
