/*
 * Holds the sidebar's node list and the Swing tree model built on that list's root header. It
 * rebuilds the list on reload and tells the controller after each change so that the view follows.
 * A removal detaches the node from its parent and queues a refresh that later runs reload, unless
 * the GUI has suspended refreshes.
 */
package com.pelnovia.apps.md.view.gui.sidebar

import com.zaltaria.pelnovia.model.AccountBook
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HomePageNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode
import com.pelnovia.awt.CollapsibleRefresher

import java.util.ArrayList

import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode

class SideBarModel(private val controller: SideBarController, var data: AccountBook) {
    var treeModel: DefaultTreeModel
        private set
    private val nodeList: SidebarNodeList
    private val mdGUI: PelnoviaGUI

    val currentNodes: List<SBTreeNode>
        get() = ArrayList(nodeList.nodes)
    val removableNodes: List<SBTreeNode>
        get() = nodeList.nodes.stream().filter { obj: SBTreeNode -> obj.isRemovable }.toList()

    private val treeModelSync = Any()
    private val refresher: CollapsibleRefresher

    private fun saveAndRefresh() {
        // While refreshes are suspended, nothing is queued and the removal gets no later reload.
        if (mdGUI.suspendRefreshes) {
            return
        }
        refresher.enqueueRefresh()
    }

    fun nodeWithURI(uri: String?): SBTreeNode? {
        if (uri == null) {
            return null
        }
        // Linear search by url that returns the first match, or null for a null URI or no match.
        for (node in nodeList.nodes) {
            val testURI = node.url
            if (testURI != null && testURI == uri) {
                return node
            }
        }
        return null
    }

    fun homeNode(): HomePageNode {
        return nodeList.homePageNode
    }

    fun updateTreeModel() {
        // The structure change comes first; each node then updates and the controller is notified,
        // and finally the new tree model is fired with a null old value, so the event always goes
        // out.
        synchronized(treeModelSync) { treeModel.nodeStructureChanged(nodeList.rootHeader) }
        updateTree(true)
        controller.eventNotify.firePropertyChange("treeModelChanged", null, treeModel)
    }

    fun reload() {
        nodeList.reloadNodes()
        updateTreeModel()
    }

    fun cleanup() {
        updateTreeModel()
        synchronized(treeModelSync) {
            for (test in nodeList.nodes) {
                test.cleanUp()
            }
        }
    }

    fun removeNode(nodeToDelete: SBTreeNode?) {
        if (nodeToDelete == null) {
            return
        }
        // This first call only asks whether the node is shown; removeNodeFromList then marks it
        // removed and updates the tree.
        if (nodeList.removeNode(nodeToDelete, false)) {
            removeNodeFromList(nodeToDelete)
        }
    }

    /**
     * markAsRemoved defaults to true; updateAfterDelete passes false. If the node has no parent,
     * nodeStructureChanged(null) does nothing in DefaultTreeModel.
     */
    fun removeNodeFromList(nodeToDelete: SBTreeNode?, markAsRemoved: Boolean = true) {
        if (nodeToDelete == null) {
            return
        }
        if (nodeList.removeNode(nodeToDelete, markAsRemoved)) {
            val parent = nodeToDelete.parent
            if (parent != nodeToDelete && parent != null) {
                parent.remove(nodeToDelete)
            }
            treeModel.nodeStructureChanged(parent)
            saveAndRefresh()
        }
    }

    init {
        mdGUI = controller.mdGUI
        nodeList = SidebarNodeList(data, mdGUI, NodeListType.currentItems)
        // With true, DefaultTreeModel decides leaves by getAllowsChildren rather than by child
        // count.
        treeModel = DefaultTreeModel(nodeList.rootHeader as TreeNode, true)
        // Each queued refresh runs reload, which rebuilds the node list.
        refresher = CollapsibleRefresher { this.reload() }
    }

    fun updateAfterDelete(nodeToDelete: SBTreeNode?) {
        removeNodeFromList(nodeToDelete, false)
    }

    fun updateTree(notify: Boolean) {
        for (node in nodeList.nodes) {
            node.update()
        }
        if (notify) {
            controller.notifyTreeUpdated()
        }
    }
}
