/*
 * Shows currencies and securities as a checkbox list under clickable Select/All/None labels, all
 * driven by a controller that owns the list model and selection model. The JList shares both
 * models with the controller, so selections made by the controller and selections made with the
 * mouse land in the same selection model. The constructor only wires the models and renderer. The
 * labels and scroll pane appear only after layoutViewUI runs. A mouse listener turns plain clicks
 * into per-row toggles and extension clicks into range selection, and the renderer paints each
 * row's checkbox from the list's selection state.
 */
package com.pelnovia.apps.md.view.gui.select

import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaLAF
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import com.pelnovia.awt.insetBy
import com.pelnovia.awt.leftSubrect
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.GridBagLayout
import java.awt.LayoutManager
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListCellRenderer
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.UIManager

class CurrencySelectListView(
    val controller: CurrencySelectList
) : JPanel(GridBagLayout()) {

    private val list = JList<CurrencySelectListModel.CurrencySelectListEntry>()
    private var selectClickLabels = ClickLabelListPanel()
    private val mdGUI = controller.mdGUI

    init {
        minimumSize = Dimension(200, 88)
        list.model = controller.listModel
        // Because the selection model is shared, the controller's selectAll, selectNone and
        // selectRowRange are reflected in the list without extra syncing.
        list.selectionModel = controller.selectionModel
        list.cellRenderer = CurrencySelectCellRenderer()
    }

    /**
     * Adds every child of the panel; until it runs, the panel has only its minimum size and no
     * content.
     */
    fun layoutViewUI() {
        // make the select all/none labels shown above the list
        selectClickLabels.addLabel(mdGUI.strings.select.labelify)
        selectClickLabels.addLabel(MDAction.make(mdGUI.strings.all)
            .command("list_select_all").callback {
                controller.selectAll()
                // Hands focus back to the list after a label click so that keyboard input acts on
                // the list again.
                list.requestFocusInWindow()
            })
        selectClickLabels.addLabel(MDAction.make(mdGUI.strings.none)
            .command("list_select_none").callback {
                controller.selectNone()
                list.requestFocusInWindow()
            })

        selectClickLabels.layoutUI()
        add(selectClickLabels, GridC.getc(0, 0).west())

        // Row height is 1.5 times the font line height, rounded; a 16 px line height gives 24 px
        // rows.
        list.setFixedCellHeight(Math.round(mdGUI.fonts.defaultMetrics.height * 1.5).toInt())
        list.addMouseListener(ListSelectionMouseListener())
        // With the horizontal scrollbar turned off, long names are clipped to the panel width
        // rather than scrolled.
        add(JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
            GridC.getc(0, 1).wxy(1f, 1f).fillboth()
        )
    }

    /**
     * Swing does not pass enabled state down to child components, so the list and the label panel
     * are walked explicitly.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        recurseEnable(list, enabled)
        recurseEnable(selectClickLabels, enabled)
    }

    /** Name of the currency or security followed by its ID or ticker symbol in parentheses, if any */
    val CurrencyType.descriptiveName: String
        get() {
            // Both enum cases are covered. For example, name "Euro" with id "EUR" gives "Euro
            // (EUR)", and a blank ticker leaves just the trimmed name.
            var suff = when (currencyType) {
                CurrencyType.Type.CURRENCY -> idString.trim()
                CurrencyType.Type.SECURITY -> getTickerSymbol().trim()
            }
            if (!suff.isBlank()) suff = " ($suff)"
            return name.trim() + suff
        }

    @Suppress("NAME_SHADOWING")
    private inner class CurrencySelectCellLayout : LayoutManager {
        override fun addLayoutComponent(name: String, comp: Component) {}
        override fun removeLayoutComponent(comp: Component) {}

        override fun preferredLayoutSize(parent: Container): Dimension {
            return Dimension(200, 50) // just make up something as a default
        }

        override fun minimumLayoutSize(parent: Container) = preferredLayoutSize(parent)

        override fun layoutContainer(parent: Container) {
            // The cast fails quietly, so this manager lays out only the renderer panel.
            val cell = parent as? CurrencySelectCellRenderer ?: return
            val b = parent.bounds
            // Child bounds are relative to the parent, so the cell rectangle is moved to the
            // origin before sub-rectangles are cut from it.
            b.location = Point(0, 0) // set to 0,0 so I can use insetBy()
            val checkboxWidth = 44
            cell.checkbox.bounds = leftSubrect(b, checkboxWidth).insetBy(10)
            cell.label.bounds = b.insetBy(checkboxWidth)
        }

    }

    private inner class CurrencySelectCellRenderer : JPanel(CurrencySelectCellLayout()), ListCellRenderer<CurrencySelectListModel.CurrencySelectListEntry> {
        val checkbox = JCheckBox()
        val label = JLabel("--")
        val colors = mdGUI.colors

        init {
            add(checkbox)
            add(label)
        }

        override fun getListCellRendererComponent(
            list: JList<out CurrencySelectListModel.CurrencySelectListEntry>?,
            value: CurrencySelectListModel.CurrencySelectListEntry?,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean
        ): Component {
            // A null list or value leaves the renderer as it was last painted.
            if (list == null) return this
            if (value == null) return this
            isOpaque = true
            background = colors.listBackground

            // The checkbox shows the JList's selection flag for the row, which comes from the
            // shared selection model.
            checkbox.isSelected = isSelected
            checkbox.isEnabled = isEnabled
            label.isEnabled = isEnabled
            label.text = value.currency.descriptiveName
            // Entries hidden in the UI are drawn in the secondary text colour.
            label.foreground = if (value.currency.hideInUI) colors.secondaryTextFG else colors.defaultTextForeground
            isEnabled = isEnabled
            toolTipText = value.currency.descriptiveName
            border = if (cellHasFocus) UIManager.getBorder("Table.focusCellHighlightBorder") else PelnoviaLAF.emptyBorder
            // Runs the custom layout so the checkbox and label have bounds before the renderer is
            // painted.
            validate()
            return this
        }
    }

    private inner class ListSelectionMouseListener : MouseAdapter() {

        override fun mousePressed(event: MouseEvent) {
            if (!SwingUtilities.isLeftMouseButton(event)) {return} // do nothing unless they clicked the left button
            if (!list.isEnabled) {return} // do nothing if the list is disabled

            // locationToIndex gives -1 for an empty list, and otherwise the nearest row, so the
            // check below only rejects indices outside the model.
            val rowIndex = list.locationToIndex(event.point)
            if (rowIndex < 0 || rowIndex >= controller.listModel.size) {return} // click was not on a list row
            val leadIndex = controller.selectionModel.leadSelectionIndex

            if (AwtUtil.isSelectionExtensionEvent(event)) {
                // for a selection extension event, don't deselect anything that used to be selected,
                // add the range up to the prior lead selection
                if (leadIndex >= 0 && rowIndex != leadIndex) {
                    // Selects every row between the old lead and the clicked row, keeping the
                    // existing selection; with no lead, or a click on the lead itself, nothing
                    // changes.
                    controller.selectRowRange(leadIndex, rowIndex, true)
                }
            } else {
                val entry = controller.listModel.getElementAt(rowIndex)
                val oldSelection = entry.isSelected
                // A plain click moves the lead so a later extension click measures its range from
                // this row, then flips only this entry and leaves the other rows as they were.
                controller.selectionModel.leadSelectionIndex = rowIndex
                entry.isSelected = !oldSelection
            }
        }
    }

    companion object {
        /**
         * Sets the enabled state on the component and then on each descendant, depth-first.
         */
        private fun recurseEnable(parent: Component?, enabled: Boolean) {
            parent!!.isEnabled = enabled
            if (parent is Container) {
                parent.components.forEach { child -> recurseEnable(child, enabled) }
            }
        }
    }
}
