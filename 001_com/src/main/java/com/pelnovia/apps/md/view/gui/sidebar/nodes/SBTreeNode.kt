package com.pelnovia.apps.md.view.gui.sidebar.nodes

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.ReportSpec
import com.pelnovia.apps.md.controller.MDActionContext
import com.pelnovia.apps.md.controller.URLUtil
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.sidebar.SideBarController
import java.awt.Color
import java.util.Comparator
import java.util.Enumeration
import java.util.Locale
import javax.swing.Icon
import javax.swing.JPopupMenu
import javax.swing.tree.TreeNode

/**
 * Base for every sidebar node. Each node is a leaf here: the TreeNode methods below report no
 * children, so container nodes must override them. The parent is whatever header is assigned, not
 * set by the constructor.
 */
abstract class SBTreeNode(
        protected val mdGUI: PelnoviaGUI,
        protected val book: AccountBook,
        /**
         * The URI identifier for this object
         */
        private val uri: String
) : TreeNode {

    /**
     * Whether this node should be highlighted or not; this is used when
     * something in the sidebar should be highlighted (e.g., a security)
     */
    var contextHighlight = false

    /**
     * A list of all removable SideBar node types
     */
    private val removableNodeTypes: Set<SideBarNodeType> = setOf(
        SideBarNodeType.ACCOUNT,
        SideBarNodeType.CATEGORY,
        SideBarNodeType.INCOME,
        SideBarNodeType.EXPENSE,
        SideBarNodeType.BUDGET,
        SideBarNodeType.REPGRAPH,
        SideBarNodeType.REPORT,
        SideBarNodeType.GRAPH
    )

    /**
     * The header object associated with this sidebar node, null if no such object exists
     */
    var header: HeaderNode? = null

    /**
     * A number that indicates how many levels of indentation this node should receive.
     * Zero means no indentation.
     *
     * The larger the number, the more indentation the node will receive.
     *
     * @return the level of indentation
     */
    open fun getIndentDepth(): Int {
        return 0
    }

    /**
     * The text shown on the right-hand side of this node's display.
     *
     * Can be `null` if no text should be used.
     */
    open var rightHandText: String? = null
        protected set
    /**
     * The color for the right-hand side text in the node's display
     *
     * @return the color object
     */
    open var rightHandTextColor: Color? = null
        protected set

    /**
     * Whether this node is a top level node, i.e. containing others in the sidebar.
     *
     * @return whether node is a top level node
     */
    open val isTopLevelNode: Boolean
        get() = false

    /**
     * In the case of account, security, category, and security nodes, this is the object
     * that is being represented in the sidebar node.
     *
     * @return the object represented by the sidebar node
     */
    abstract val representedObject: PelnoviaSyncableItem?

    /**
     * The child type of this node
     *
     * @return the child type
     */
    abstract val childType: SideBarNodeType

    /**
     * The child subtype of this node
     *
     * @return the child subtype
     */
    abstract val childSubType: Int

    /**
     * The tooltip text to display for this node
     *
     * @return the tooltip text to display
     */
    open val toolTipText: String?
        get() = text

    /**
     * The text that should be displayed in the node itself
     *
     * @return the node text
     */
    abstract val text: String

    /**
     * Lowercased in the default locale so sorting ignores case; results can differ between locales
     * for the same text.
     */
    open val sortKey: String
        get() = text.lowercase(Locale.getDefault())

    /**
     * The resource path of the icon to display representing this node
     *
     * @return the icon to display in this node
     */
    abstract val iconPath: String?

    /**
     * The color to tint the icon to display in this node
     *
     * @return the color to tint the icon
     */
    open val iconTint: Color?
        get() = mdGUI.colors.defaultTextForeground

    /**
     * A URL associated with this node (can be `null`)
     *
     * @return a URL string
     */
    open val url: String?
        get() = uri

    /**
     * Returns the parent node in the tree hierarchy
     */
    override fun getParent(): HeaderNode? {
        return header
    }

    /**
     * Orders nodes by sortKey alone, so two nodes with the same text compare as equal even when
     * their types differ.
     */
    open fun compareNode(other: SBTreeNode): Int {
        return sortKey.compareTo(other.sortKey)
    }

    /**
     * This callback is invoked whenever the sidebar parent container selects this node.
     *
     * @param sidebar     the associated sidebar controller
     * @param inNewWindow whether a new window should be opened
     */
    abstract fun nodeWasSelected(sidebar: SideBarController, inNewWindow: Boolean)

    /**
     * This callback is invoked to allow each node to refresh its data/display.  Each node
     * should determine what normally needs to be refreshed.
     *
     * Do not call `DefaultTreeModel::nodeStructureChanged()`,
     * `updateUI()`, or the like in this method, as that can be costly,
     * especially if fired from the event dispatch thread (EDT).
     * [HeaderNode] is expected to do that once at the end.
     */
    open fun update() {
    }

    /**
     * Is this node inactive or not?  Default is `false` (active).
     * Certain data models (namely, Account) can be inactive if the user chose to view/hide them
     * at a particular time.  In that case, this method can indicate to the associated dot view
     * that adjustments should be made.
     *
     * @return `true` if this node should be considered inactive; `false` otherwise
     */
    open val isInactive: Boolean
        get() = false

    /**
     * What dot (with color) should be shown just to the left of this node?
     *
     * @param isSelected is the node in question selected or not?
     * @return an `Icon` object for the dot image
     */
    open fun getDot(isSelected: Boolean): Icon? {
        return null
    }

    /**
     * When the user hovers the mouse over this node's dot, what should the
     * tooltip text say?
     *
     * @return the tooltip string
     */
    open val dotToolTipText: String?
        get() = text

    /**
     * If memory pressure increases which this node knows about, this callback
     * is invoked.
     */
    open fun cleanUp() {
    }

    /**
     * Returns the display text, so anything that renders the node through toString shows the same
     * label.
     */
    override fun toString(): String {
        return text
    }

    /* ************************************************
	 * Implementations of the `TreeNode` interface.
	 ************************************************** */
    override fun getChildAt(childIndex: Int): TreeNode {
        // No index is valid on a leaf, so every call throws, including index 0.
        throw ArrayIndexOutOfBoundsException()
    }

    override fun getChildCount(): Int {
        return 0
    }

    /**
     * Always -1, meaning the given node is never a child of this one.
     */
    override fun getIndex(node: TreeNode): Int {
        return -1
    }

    override fun getAllowsChildren(): Boolean {
        return false
    }

    /**
     * Does nothing by default because a leaf has no children to order.
     */
    open fun sortChildren(comparator: Comparator<SBTreeNode>) {
    }

    override fun isLeaf(): Boolean {
        return true
    }

    /**
     * Returns null rather than an empty enumeration; callers must check for null before iterating.
     */
    override fun children(): Enumeration<out TreeNode?>? {
        return null
    }

    /**
     * Can be used to add actions to a right-click context menu
     *
     * @param context  the action context in which the menu is being shown
     * @param menu     the menu (empty) that is intended for users to add actions to
     */
    open fun addContextMenuActions(context: MDActionContext, menu: JPopupMenu) {
    }

    /**
     * Whether this node can be removed manually
     *
     * @return `true` if the node can be removed; `false` otherwise
     */
    val isRemovable: Boolean
        get() = removableNodeTypes.contains(childType)

    companion object {
        /**
         * Generate the `showreport:` or `showgraph:`
         * URI for the specified report spec
         *
         * @param info the report spec
         * @return the URI String
         */
        fun getURIForReport(info: ReportSpec): String {
            // A spec with no generator yields an empty URI rather than a partial one.
            val rg = info.reportGenerator ?: return ""
            val sb = StringBuilder()
            // Types other than TEXT and GRAPH get no scheme prefix, so the result starts directly
            // with the generator's shortID.
            when (rg.reportType) {
                ReportSpec.Type.TEXT -> sb.append("showreport:")
                ReportSpec.Type.GRAPH -> sb.append("showgraph:")
                else -> {}
            }
            sb.append(rg.shortID)
            // The report parameters go into the final URL, so two specs with the same generator
            // but different parameters get different URIs.
            return URLUtil.getPelnoviaURL(sb.toString(), info.reportParameters)
        }
    }
}
