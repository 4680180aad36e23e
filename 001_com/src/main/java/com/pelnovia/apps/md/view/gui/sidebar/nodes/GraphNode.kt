/*
 * Represents one graph report spec in the sidebar. Its text comes from the GUI resources, with a
 * memorized suffix added for memorized specs, and the tooltip gets the same suffix at most once.
 * The graph generator is looked up on first use and cached. All graphs share the REPGRAPH child
 * type, and the subtype decides their order within that group. Memorized graphs are equal by UUID,
 * others by URL and text.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes

import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.ReportSpec
import com.pelnovia.apps.md.view.gui.GraphReportGenerator
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.sidebar.SideBarController

import java.awt.Color

class GraphNode(mdGUI: PelnoviaGUI, private val info: ReportSpec)
    : SBTreeNode(mdGUI, info.book, SBTreeNode.getURIForReport(info)) {

    override fun getIndentDepth(): Int =
        1

    val generator: GraphReportGenerator?
        get() {
            // A null result is not cached, so later calls ask GraphReportGenerator again.
            if(cachedGenerator != null) {
                return cachedGenerator
            } else {
                val theGen = GraphReportGenerator.getGenerator(info, mdGUI)
                cachedGenerator = theGen
                return theGen
            }
        }

    private val memorizedSuffix: String
        get() = " (" + mdGUI.strings.memorized + ")"

    override val text: String
        get() {
            var name: String = mdGUI.resources.getString(info)
            if (info.isMemorized) {
                name += memorizedSuffix
            }
            return name
        }

    override val representedObject: PelnoviaSyncableItem get() = info

    override fun nodeWasSelected(sidebar: SideBarController, inNewWindow: Boolean) {
        if (inNewWindow) {
            sidebar.mdGUI.showReport(info)
        } else {
            sidebar.mainPanel.showEmbeddedReport(info)
        }
    }

    val isMemorized: Boolean
        get() = info.isMemorized

    override val toolTipText: String? get() {
        var tipText = super.toolTipText
        // The endsWith check keeps the suffix from being doubled when the base tip already carries
        // it; a null tip is returned unchanged.
        if (info.isMemorized && tipText != null && !tipText.endsWith(memorizedSuffix)) {
            tipText += memorizedSuffix
        }
        return tipText
    }

    override val iconPath: String get() = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_graphs.png"

    override val iconTint: Color get() = mdGUI.colors.graphIconTint

    override val childType: SideBarNodeType get() {
        return SideBarNodeType.REPGRAPH
    }

    override val childSubType: Int get() {
        // Since -4 is less than -3, NodeComparator puts memorized graphs ahead of regular ones
        // under the same header before compareNode is consulted.
        return if (info.isMemorized) {
            -4
        } else {
            -3
        }
    }

    private var cachedGenerator: GraphReportGenerator? = null

    /**
     * Memorized graphs hash by their UUID, the field that equals compares for them.
     */
    override fun hashCode(): Int {
        // This matches equals, which compares memorized graphs by UUID alone.
        if (info.isMemorized) return info.uuid.hashCode()
        var hash = 0
        hash = 19
        // Non-memorized graphs hash url, text and, when present, the spec's report generator, with
        // a multiplier of 37 starting from 19.
        hash = 37 * hash + if (url != null) url.hashCode() else 0
        hash = 37 * hash + text.hashCode()
        if (info.reportGenerator != null) hash = 37 * hash + info.reportGenerator.hashCode()
        return hash
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GraphNode) return false
        if (info.isMemorized) {
            // memorized graphs are uniquely identified by their UUID
            return other.isMemorized && info.uuid == other.info.uuid
        }
        // regular graphs are identified by their URI and text
        return url == other.url && text == other.text
    }
}
