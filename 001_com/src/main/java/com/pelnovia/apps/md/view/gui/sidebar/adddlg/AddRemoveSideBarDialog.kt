/*
 * Backs the add/remove-sidebar dialog with the generic add/remove dialog over sidebar tree nodes.
 * A SidebarNodeList built in allPossibleItems mode supplies every allowed account, category,
 * budget, graph and report, whatever its showInSidebar flag, plus the header nodes it creates.
 * Construction first refreshes each of those nodes, then hands the caller's current selection to
 * the base dialog. Each item is labelled by its parent header's type and shown by its tooltip
 * text.
 */
package com.pelnovia.apps.md.view.gui.sidebar.adddlg

import com.zaltaria.pelnovia.model.AccountBook
import com.pelnovia.apps.md.view.gui.MDColors
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.addremovedlg.AddRemoveDialog
import com.pelnovia.apps.md.view.gui.sidebar.NodeListType
import com.pelnovia.apps.md.view.gui.sidebar.SidebarNodeList
import com.pelnovia.apps.md.view.gui.sidebar.nodes.GraphNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.ReportNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeType

import java.awt.Frame

class AddRemoveSideBarDialog(owner: Frame?,
                             mdGUI: PelnoviaGUI,
                             data: AccountBook,
                             current: List<SBTreeNode>?,
                             layoutMode: AddRemoveDialog.AddRemoveMode,
                             titleKey: String):
    AddRemoveDialog<SBTreeNode>(owner, mdGUI, titleKey, layoutMode) {

    /**
     * In allPossibleItems mode, SidebarNodeList skips the pre-2024 migration and includes hidden
     * records, so the user can offer them for adding.
     */
    private val _fullItemList = SidebarNodeList(data, mdGUI, NodeListType.allPossibleItems)

    init {
        // Runs update before the base dialog reads display text, so account nodes already hold
        // their balance text. AccountNode's tooltip appends the balance only when that text is
        // non-null.
        updateNodes()
        init(current, false)
        setSpecialDisplayFilter(ArrayList(), MDColors.getSingleton().secondaryTextFG, 1)
        setRememberSizeLocationKeys("add_to_sidebar.loc", "add_to_sidebar.size")
    }

    override fun getNodeHeader(node: SBTreeNode?): String {
        if (node == null) return ""
        // A node with no parent header gets an empty header label.
        val parentNode: HeaderNode = node.parent ?: return ""
        var nodeType = parentNode.childType
        // handle the special case of a combined node with both Reports and Graphs
        if (SideBarNodeType.REPGRAPH == nodeType) {
            if (node is GraphNode) nodeType = SideBarNodeType.GRAPH
            if (node is ReportNode) nodeType = SideBarNodeType.REPORT
        }
        return nodeType.getNodeTypeHeader(mdGUI, parentNode.childSubType)
    }

    override fun getFullItemList(): List<SBTreeNode> = _fullItemList.nodes

    override fun getNodeArray(size: Int): Array<SBTreeNode?> = arrayOfNulls(size)

    override fun getItemDisplayText(node: SBTreeNode?) = node?.let { it.toolTipText ?: "" } ?: ""

    override fun getItemSortingText(node: SBTreeNode?) = node?.let { it.sortKey ?: "" } ?: ""

    private fun updateNodes() {
        for (item in _fullItemList.nodes) {
            item.update()
        }
    }
}
