/*
 * Pairs a quantity combo box with a unit combo box. The unit labels read singular when quantity 1
 * is selected and plural otherwise.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast

import com.pelnovia.apps.md.view.gui.moneyforesight.FuturePeriod
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.AbstractListCellRenderer
import javax.swing.JComboBox

class FuturePeriodComboBoxes {
    val quantityCombo = JComboBox<Int>()
    val unitCombo = JComboBox<FuturePeriod.Unit>()
    init {
        // The unit renderer reads the quantity, so a repaint is needed for the unit combo to
        // switch between singular and plural labels.
        quantityCombo.addActionListener { unitCombo.repaint() }
        unitCombo.renderer = object : AbstractListCellRenderer<FuturePeriod.Unit>() {
            override fun getLabelText(unit: FuturePeriod.Unit): String {
                // The selected item is boxed, so when nothing is selected the comparison with 1
                // fails and the plural form is shown.
                return if (quantityCombo.selectedItem == 1) unit.toStringSingular()!! else unit.toStringPlural()!!
            }

            override fun getLabelTooltipText(listItem: FuturePeriod.Unit): String? {
                return null
            }
        }
    }
}
