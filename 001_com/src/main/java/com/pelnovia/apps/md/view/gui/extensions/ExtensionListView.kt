/*
 * Shows ModuleInfoPanel rows in a vertically scrolling list with no horizontal scrolling. Each
 * time extensions is set, a fresh inner panel is built with one transparent row per panel plus a
 * trailing filler, and it replaces the scroll pane's viewport. The getter returns an unmodifiable
 * copy, so callers cannot change the stored list.
 */
package com.pelnovia.apps.md.view.gui.extensions

import com.pelnovia.awt.GridC

import java.awt.GridBagLayout
import java.awt.Rectangle

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JPanel
import javax.swing.JScrollPane

class ExtensionListView : JPanel(GridBagLayout()) {
    private val scrollPane = JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
    private var extensionPanels: List<ModuleInfoPanel> = mutableListOf()

    init {
        // Each arrow-style scroll step moves 20 pixels.
        scrollPane.verticalScrollBar.unitIncrement = 20
        scrollPane.border = BorderFactory.createEmptyBorder()
        scrollPane.isOpaque = false
        this.add(scrollPane, GridC.getc(0, 0).wxy(1f, 1f).fillboth())
    }

    var extensions: List<ModuleInfoPanel>
        get() = java.util.List.copyOf(extensionPanels)
        set(extensions) {
            extensionPanels = extensions
            var y = 0
            val newPanel = JPanel(GridBagLayout())
            for (panel in extensionPanels) {
                // let the list's background show through each panel
                panel.background = null
                panel.isOpaque = false
                newPanel.add(panel, GridC.getc(0, y++).wx(1f).fillboth())
            }
            // The zero-height strut takes all spare vertical weight, so the rows stay packed at
            // the top.
            newPanel.add(Box.createVerticalStrut(0), GridC.getc(0, y).wy(1f))
            scrollPane.setViewportView(newPanel)
            // Scrolls to a one-pixel strip at half the new panel's current height.
            scrollPane.scrollRectToVisible(Rectangle(0, newPanel.height / 2, newPanel.width, 1))
            this.repaint()
        }
}
