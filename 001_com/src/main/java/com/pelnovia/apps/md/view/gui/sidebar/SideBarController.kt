/*
 * Keeps a sidebar tree in step with an account book and with the panel shown in the main window.
 * The constructor builds a SideBarModel over the book from mainPanel and a SideBarView, and links
 * them through a SwingPropertyChangeSupport whose source is the model. It then subscribes to
 * account, currency, budget, memorized-report, preference and app events, each of which reloads or
 * refreshes the model. Selection history lives in a stack whose top is the current selection;
 * selectNode pushes onto it, and falls back to earlier entries or the home node when a node opens
 * in a separate window. cleanUp detaches every listener that init registers.
 */
package com.pelnovia.apps.md.view.gui.sidebar

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountListener
import com.zaltaria.pelnovia.model.Budget
import com.zaltaria.pelnovia.model.BudgetList
import com.zaltaria.pelnovia.model.BudgetListener
import com.zaltaria.pelnovia.model.CurrencyListener
import com.zaltaria.pelnovia.model.CurrencyTable
import com.zaltaria.pelnovia.model.MemorizedItemListener
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.ReportSpec
import com.zaltaria.util.Misc
import com.pelnovia.apps.md.controller.AppEventListener
import com.pelnovia.apps.md.controller.PreferencesListener
import com.pelnovia.apps.md.view.gui.AccountPanel
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.addremovedlg.AddRemoveDialog
import com.pelnovia.apps.md.view.gui.sidebar.adddlg.AddRemoveSideBarDialog
import com.pelnovia.apps.md.view.gui.sidebar.nodes.AccountNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.GraphNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.ReportNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode

import java.awt.Frame
import java.util.Enumeration
import java.util.Stack
import java.util.function.Predicate

import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.event.SwingPropertyChangeSupport
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

class SideBarController(@get:JvmName("getGUI") val mdGUI: PelnoviaGUI, val mainPanel: AccountPanel) {

    val model: SideBarModel

    private val view: SideBarView
    /**
     * Selection history, with the current selection on top; it may hold null entries, and
     * removeNode strips every entry equal to a removed node.
     */
    private val previousNodes = Stack<SBTreeNode?>()

    /**
     * The view listens here for the "treeModelChanged" and "updateTreeView" events fired by the
     * model and the controller.
     */
    val eventNotify: SwingPropertyChangeSupport

    private val accountListener: AccountListener = object : AccountListener {
        override fun accountModified(account: Account?) {
            model.updateTree(true)
        }

        override fun accountBalanceChanged(account: Account?) {
            model.updateTree(true)
        }

        override fun accountDeleted(parentAccount: Account?, deletedAccount: Account?) {
            // A deleted account that has no sidebar node is ignored.
            val node = model.nodeWithURI(AccountNode.getAccountNodeURI(deletedAccount))
            if (node == null) {
                return
            }
            model.updateAfterDelete(node)
        }

        override fun accountAdded(parentAccount: Account?, newAccount: Account?) {
            if (newAccount == null) {
                return
            }
            // Categories and accounts hidden from the sidebar cannot appear in it, so adding them
            // needs no reload.
            if (newAccount.accountType.isCategory) {
                return
            }
            if (!newAccount.showInSidebar) {
                return
            }

            model.reload()
        }
    }
    private val currencyListener: CurrencyListener = object : CurrencyListener {
        override fun currencyTableModified(table: CurrencyTable?) {
            model.updateTree(true)
        }
    }
    private val appEventListener: AppEventListener = object : AppEventListener {
        override fun handleEvent(eventID: String) {
            // This is a prefix match, so any event ID that begins with this string runs the
            // cleanup.
            if (eventID.startsWith("md:file:closing")) {
                model.cleanup()
            }
        }
    }
    private val memorizedItemListener: MemorizedItemListener = object : MemorizedItemListener {
        override fun memorizedReportAdded(spec: ReportSpec?) {
            if (spec == null) {
                return
            }
            if (spec.reportGenerator == null) {
                return
            }
            addMemorizedItemIfNew(spec)
        }

        override fun memorizedReportRemoved(spec: ReportSpec?) {
            if (spec == null) {
                return
            }
            if (spec.reportGenerator == null) {
                return
            }
            // A fresh node is built from the spec and handed to updateAfterDelete, which unlinks
            // it without marking it removed; report types other than TEXT and GRAPH are ignored.
            when (spec.reportType) {
                ReportSpec.Type.TEXT -> model.updateAfterDelete(ReportNode(mdGUI, spec))
                ReportSpec.Type.GRAPH -> model.updateAfterDelete(GraphNode(mdGUI, spec))
                else -> {
                }
            }
        }

        override fun memorizedReportModified(spec: ReportSpec?) {
            if (spec == null) {
                return
            }
            if (spec.reportGenerator == null) {
                return
            }
            // A modification is handled like an add, so the sidebar reloads only when the report
            // should be shown and has no node yet.
            memorizedReportAdded(spec)
        }
    }
    private val preferencesListener: PreferencesListener = object : PreferencesListener {
        override fun preferencesUpdated() {
            this@SideBarController.reload()
        }
    }
    private val budgetListener: BudgetListener = object : BudgetListener {
        // Whole-list changes are ignored; adding or removing a budget rebuilds the node list,
        // while a modified budget only refreshes the tree model.
        override fun budgetListModified(budgetList: BudgetList) {
        }

        override fun budgetAdded(budget: Budget) {
            model.reload()
        }

        override fun budgetRemoved(budget: Budget) {
            model.reload()
        }

        override fun budgetModified(budget: Budget) {
            model.updateTreeModel()
        }
    }

    /**
     * The model must exist before eventNotify (its source) and the view (built with this
     * controller). The view is registered as a listener before updateTreeModel so that it receives
     * the first "treeModelChanged" event.
     */
    init {
        val book: AccountBook = mainPanel.getBook()
        model = SideBarModel(this, book)
        eventNotify = SwingPropertyChangeSupport(model)
        view = SideBarView(this)
        val data = mainPanel.getBook()
        eventNotify.addPropertyChangeListener(view)
        model.updateTreeModel()
        mdGUI.getMain().addAppEventListener(appEventListener)
        mdGUI.getPreferences().addListener(preferencesListener)
        data.memorizedItems.addListener(memorizedItemListener)
        data.budgets.addListener(budgetListener)
        data.addAccountListener(accountListener)
        data.currencies.addCurrencyListener(currencyListener)
    }

    val selectedNode: SBTreeNode?
        get() {
            return if (previousNodes.isEmpty()) {
                null
            } else previousNodes.peek()
        }

    fun getView(parent: JSplitPane?): JPanel {
        return view.getView(parent)
    }

    val treeModel: TreeModel
        get() = model.treeModel

    fun cleanUp() {
        // With no book, it returns before detaching anything.
        val data = mainPanel.getBook() ?: return
        mdGUI.getMain().removeAppEventListener(appEventListener)
        mdGUI.getPreferences().removeListener(preferencesListener)
        data.removeAccountListener(accountListener)
        data.budgets.removeListener(budgetListener)
        data.memorizedItems.removeListener(memorizedItemListener)
        data.currencies.removeCurrencyListener(currencyListener)
        eventNotify.removePropertyChangeListener(view)
        model.cleanup()
    }

    fun removeNode(node: SBTreeNode?) {
        model.removeNode(node)
        // Purges every history entry equal to the node, so selectedNode and the fallback in
        // selectNode never return a removed node.
        previousNodes.removeIf(Predicate<SBTreeNode?> l@{ n: SBTreeNode? ->
            if (node == n) {
                return@l true
            }
            false
        })
    }

    fun reload() {
        // The selection is read before reload rebuilds the nodes and is then looked up again in
        // the new tree; if it is gone, findNodeInTree yields null and the view clears its
        // selection.
        val selected: SBTreeNode? = selectedNode
        model.reload()
        view.updateExpansionStates()
        if (selected != null) {
            view.selectNode(findNodeInTree(model.treeModel, selected))
        }
    }

    val homeNode: SBTreeNode
        get() = model.homeNode()

    fun addNodes(view: JPanel) {
        showAddDialog(view)
    }

    fun selectedDetailChanged() {
        // Syncs the sidebar to the panel now visible; it does nothing when that URI has no node or
        // the node is already selected.
        val selectedURI = mainPanel.getVisiblePanel().uri
        val newSelection = model.nodeWithURI(selectedURI) ?: return
        if (newSelection == selectedNode) {
            return
        }
        selectNode(newSelection, false)
    }

    fun selectNode(nodeInfo: SBTreeNode?, inSeparateWindow: Boolean) {
        val oldNode = selectedNode
        if (!inSeparateWindow && Misc.isEqual(oldNode, nodeInfo)) {
            return
        }
        if (!inSeparateWindow) {
            // Stale null or duplicate entries are popped from the top, always leaving one, before
            // the new node is pushed. Example: [home, A, null] becomes [home, A], and selecting B
            // gives [home, A, B].
            while (previousNodes.size > 1 && (previousNodes.peek() == null || Misc.isEqual(previousNodes.peek(), nodeInfo))) {
                previousNodes.pop()
            }
            previousNodes.push(nodeInfo)
        }
        if (nodeInfo == null) {
            // A null selection is still pushed onto the history above; it only clears the view.
            view.selectNode(null)
            return
        }
        nodeInfo.nodeWasSelected(this, inSeparateWindow)
        if (!inSeparateWindow) {
            view.selectNode(findNodeInTree(model.treeModel, nodeInfo))
        } else if (Misc.isEqual(oldNode, nodeInfo)) {
            while (previousNodes.size > 1 && Misc.isEqual(previousNodes.peek(), nodeInfo)) {
                previousNodes.pop()
            }
            var fallbackNode: SBTreeNode?
            if (previousNodes.isEmpty() || previousNodes.peek() == null) {
                // An empty history or a null top falls back to the home node, which is pushed so
                // that it becomes the selection.
                fallbackNode = homeNode
                previousNodes.push(fallbackNode)
            } else {
                fallbackNode = previousNodes.peek()
            }
            fallbackNode!!.nodeWasSelected(this, false)
            view.selectNode(findNodeInTree(model.treeModel, fallbackNode))
        }
    }

    private fun showAddDialog(view: JPanel) {
        val currentNodes: List<SBTreeNode> = model.currentNodes
        // Only the add mode is offered; currentNodes gives the dialog the nodes already shown.
        val asd = AddRemoveSideBarDialog(mainPanel.mainFrame as Frame, mdGUI, model.data, currentNodes, AddRemoveDialog.AddRemoveMode.ONLY_ADD, "add_sidebar_dlg_title")
        asd.loadData()
        asd.setHeadersAreSpecial(true)
        asd.pack()
        asd.setLocationRelativeTo(view)
        asd.setVisible(true)
        // MODE_INITIALLY_ADD is treated as confirmation; any other value discards the selection. The
        // dialog is cleaned up in both cases.
        if (asd.result == AddRemoveDialog.MODE_INITIALLY_ADD) {
            val newNodes: List<SBTreeNode> = asd.selectedNodes
            for (newNode in newNodes) {
                // Nodes with no represented object are skipped; setting showInSidebar is what
                // makes the following reload include the item.
                val item: PelnoviaSyncableItem = newNode?.representedObject ?: continue
                item.showInSidebar = true
            }
            model.reload()
        }
        asd.cleanUp()
    }

    fun notifyTreeUpdated() {
        // Both values are null, yet the event still fires, because PropertyChangeSupport
        // suppresses only events whose old and new values are equal and non-null.
        eventNotify.firePropertyChange("updateTreeView", null, null)
        view.updateExpansionStates()
    }

    fun findNodeInTree(model: TreeModel, searchNode: SBTreeNode): TreePath? {
        // The root must be a HeaderNode; the search is depth-first and returns the first match.
        val root: HeaderNode = model.getRoot() as HeaderNode
        return searchTreeRecursively(searchNode, root, TreePath(root))
    }

    /**
     * Recurses into HeaderNode children and compares only non-header nodes with equals, so a
     * header can never be found. Example: root > Accounts header > Checking gives the path [root,
     * Accounts, Checking].
     */
    private fun searchTreeRecursively(searchNode: SBTreeNode, searchRoot: HeaderNode, treePath: TreePath): TreePath? {
        val childEnum: Enumeration<*> = searchRoot.children()
        while (childEnum.hasMoreElements()) {
            val childNode = childEnum.nextElement() as SBTreeNode
            if (childNode is HeaderNode) {
                val newPath = treePath.pathByAddingChild(childNode)
                val result = searchTreeRecursively(searchNode, childNode, newPath)
                if (result != null) {
                    return result
                }
            } else {
                if (searchNode == childNode) {
                    return treePath.pathByAddingChild(childNode)
                }
            }
        }
        return null
    }

    /**
     * Reloads the sidebar if the given memorized report should be shown there and is not yet among its nodes.
     *
     * @param spec the report that was just memorized.
     */
    fun addMemorizedItemIfNew(spec: ReportSpec) {
        val newNode: SBTreeNode
        when (spec.reportType) {
            ReportSpec.Type.TEXT -> newNode = ReportNode(mdGUI, spec)
            ReportSpec.Type.GRAPH -> newNode = GraphNode(mdGUI, spec)
            else -> return
        }
        if (spec.showInSidebar) {
            // Only removable nodes are checked, using equals; a match means the node is already
            // shown, and a miss runs the controller's reload, which keeps the current selection.
            if (!model.removableNodes.contains(newNode)) {
                reload()
            }
        }
    }
}
