package com.pelnovia.apps.md.view.gui.sidebar.nodes

import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.ReportSpec
import com.pelnovia.apps.md.view.gui.GraphReportGenerator
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.sidebar.SideBarController
import java.awt.Color

/**
 * The URI is derived once from the spec at construction and does not follow later changes to the
 * spec.
 */
class ReportNode(mdGUI: PelnoviaGUI, private val info: ReportSpec) : SBTreeNode(mdGUI, info.book, SBTreeNode.getURIForReport(info)) {

    /**
     * Returns the GraphReportGenerator object, created lazily on first access.
     */
    var generator: GraphReportGenerator? = null
        /**
         * Only the getter can set it; callers can read the generator but not replace it.
         */
        private set
        get() {
            // If getGenerator returns null, it is tried again on the next access, since the field
            // stays null.
            if (field == null) {
                // create lazily
                field = GraphReportGenerator.getGenerator(info, mdGUI)
            }
            return field
        }

    override fun getIndentDepth(): Int {
        return 1 // slightly indented from headers...
    }

    override val text: String
        get() {
            var result = mdGUI.resources.getString(info)
            if (info.isMemorized) {
                result += memorizedSuffix
            }
            return result
        }

    override val representedObject: PelnoviaSyncableItem
        get() = info as PelnoviaSyncableItem

    private val memorizedSuffix: String
        get() = " (" + mdGUI.strings.memorized + ")"

    override fun nodeWasSelected(sidebar: SideBarController, inNewWindow: Boolean) {
        // logic to decide whether we should open a new window or show in the entire window...
        if (inNewWindow) {
            sidebar.mdGUI.showReport(info)
        } else {
            sidebar.mainPanel.showEmbeddedReport(info)
        }
    }

    fun isMemorized(): Boolean {
        return info.isMemorized
    }

    /**
     * This override is necessary since we want to add "(Memorized)" at the end
     * of the tooltip in certain situations
     *
     * @see com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode.toolTipText
     */
    override val toolTipText: String?
        get() {
            var tip: String? = super.toolTipText
            // The endsWith check keeps the suffix from being added twice when the text already
            // carries it, which it does for memorized reports.
            if (info.isMemorized && tip != null && !tip.endsWith(memorizedSuffix)) {
                tip += memorizedSuffix
            }
            return tip
        }

    override val iconPath: String
        get() = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_reports.png"

    override val iconTint: Color
        get() = mdGUI.colors.reportIconTint

    override val childType: SideBarNodeType
        get() = SideBarNodeType.REPGRAPH

    /**
     * -2 marks memorized reports and -1 all others, so the two kinds can be told apart by subtype.
     */
    override val childSubType: Int
        get() {
            if (info.isMemorized) {
                return -2
            }
            return -1
        }

    /**
     * Mixes url, text and the generator's hash. Memorized reports are equal whenever their UUIDs
     * match, so they hash by UUID alone.
     */
    override fun hashCode(): Int {
        if (info.isMemorized) {
            return info.uuid.hashCode()
        }
        var hash = 0
        hash = 19
        hash = 37 * hash + (url?.hashCode()?:0)
        hash = 37 * hash + this.text.hashCode()
        info.reportGenerator?.let {
            hash = 37 * hash + it.hashCode()
        }
        return hash
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ReportNode) {
            return false
        }
        // memorized reports are matched by UUID
        if (info.isMemorized) {
            // Matches only when the other report is memorized too; a memorized spec never equals
            // an unmemorized one.
            return other.isMemorized() && info.uuid == other.info.uuid
        }
        // other reports are matched by URL and name
        return url == other.url && text == other.text
    }
}
