package com.pelnovia.apps.md.view.gui.sidebar

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.LocalStorage
import com.zaltaria.pelnovia.model.ReportSpec
import com.zaltaria.util.AppDebug
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringEncodingException
import com.pelnovia.apps.md.view.gui.GraphReportGenerator
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.graphtool.ReportComparator
import com.pelnovia.apps.md.view.gui.sidebar.nodes.AccountNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.BudgetNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.GraphNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HomePageNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.RemindersNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.ReportNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeType
import java.util.concurrent.atomic.AtomicReference

/**
 * Root and security accounts can never appear as sidebar items; every other account type is
 * allowed.
 */
val Account.AccountType.allowInSidebar: Boolean
    get() = when (this) {
        Account.AccountType.ROOT -> false
        Account.AccountType.SECURITY -> false
        else -> true
    }

/**
 * The SidebarNodeList maintains the list of SidebarNodes in the sidebar.
 *
 * This class manages both the current set of sidebar items, and may also be used to build a list of all
 * possible sidebar items.
 *
 * @param book The current AccountBook.
 * @param mdGUI The current PelnoviaGUI instance.
 * @param listType The type of list to build (either a list of all currently-used items, or a list of all possible items).
 */
class SidebarNodeList @JvmOverloads constructor(
    val book: AccountBook,
    val mdGUI: PelnoviaGUI,
    val listType: NodeListType = NodeListType.currentItems
) {
    companion object {
        /** The key of the settings object containing any Sidebar nodes that should be removed. */
        const val REMOVED_NODES_SETTINGS_KEY: String = "gui.sourceList_remnodes"
        /** The key of the settings object containing any Sidebar nodes that should be added. */
        const val ADDED_NODES_SETTINGS_KEY   = "gui.sourceList_addnodes"
        /** The key for the setting indicating if nodes we migrated in the 2024 release. */
        const val MIGRATED_NODES_2024_SETTINGS_KEY = "gui.sourceList_migrated2024"
        /** The key of the settings object containing the Sidebar header nodes and the items in that header. */
        const val HEADER_SETTINGS_KEY       = "gui.sourceList_headers"

        // Keys for settings nodes
        const val NODE_TYPE_KEY             = "NodeType"
        const val ACCOUNT_TYPE_KEY          = "acctType"
        const val ACCOUNT_ID_KEY            = "acctId"
        const val BUDGET_ID_KEY             = "bdgtId"
        const val REPGRAPH_ID_KEY           = "rptId"
        const val REPGRAPH_URL_KEY          = "rptURL"
        const val REPGRAPH_NAME_KEY         = "rptName"
        const val REPGRAPH_MEMORIZED_KEY    = "memorized"

        // Keys for the headers object
        const val HEADER_TYPE_KEY  = "hdrType"
        const val HEADER_SUBTYPE_KEY  = "subType"
        const val HEADERS_KEY       = "heads"

        // Key for the nodes data object
        const val NODES_KEY         = "nodes"

        /**
         * Creates a node object from a text-based settings object. The text-based settings object
         * should be in the form of a String created from a [StreamTable] object.
         *
         * This is used during migration from the old add/remove nodes settings into the "showInSidebar" flag
         * of the records.
         *
         * @param mdGui          The current Pelnovia GUI.
         * @param book         The current account book.
         * @param nodeSettings The setting for the specific node.
         * @return the node from the settings object to be migrated, or null if unable to parse.
         */
        private fun loadMigratedNodeFromSettings(mdGui: PelnoviaGUI, book: AccountBook, nodeSettings: String): SBTreeNode? {
            val stream = StreamTable()
            try {
                stream.readFrom(nodeSettings)
            } catch (ignore: StringEncodingException) {
                ignore.printStackTrace()
                return null
            }
            // A settings entry without a node type cannot be mapped to any node kind, so it is
            // dropped.
            val strTypeEn = stream.get(NODE_TYPE_KEY) as String? ?: return null

            val type = strTypeEn
            val nodeType = SideBarNodeType.fromString(type)

            // All four account-like types are rebuilt as an AccountNode from the stored account
            // number. An ID of -1 or less, or a number with no matching account, yields null.
            if (SideBarNodeType.ACCOUNT == nodeType || SideBarNodeType.INCOME == nodeType || SideBarNodeType.EXPENSE == nodeType || SideBarNodeType.CATEGORY == nodeType) {
                val accountID = stream.getInt(ACCOUNT_ID_KEY, -1)
                if (accountID >= 0) {
                    val acct = book.getAccountByNum(accountID)
                    if (acct != null) {
                        return AccountNode(mdGui, acct)
                    }
                }
            } else if (SideBarNodeType.BUDGET == nodeType) {
                val budgetKey = stream.getStr(BUDGET_ID_KEY, "")
                // An empty budget key is treated as missing, since an empty key cannot name a
                // budget.
                if (!budgetKey.isNullOrEmpty()) {
                    val budget = book.budgets.getBudgetWithKey(budgetKey)
                    if (budget != null) {
                        return BudgetNode(mdGui, budget)
                    }
                }
            } else if (SideBarNodeType.GRAPH == nodeType) {
                val uuidToFind = stream.getStr("uuid", null)
                var rptSpec: ReportSpec? = null
                if (null != uuidToFind) {
                    val obj = book.getItemForID(uuidToFind)
                    if (obj is ReportSpec) {
                        rptSpec = obj
                    }
                }
                // The UUID lookup is tried first, and the name/URL lookup is used only when the
                // UUID is missing or does not resolve to a ReportSpec.
                if (null == rptSpec) {
                    // did not find report by UUID, use old search method
                    val rptID = stream.getStr(REPGRAPH_ID_KEY, "")
                    // When the stored report ID is empty as well, rptSpec stays null, and the
                    // check below makes the method return null.
                    if (!rptID.isNullOrEmpty()) {
                        val rptURL = stream.getStr(REPGRAPH_URL_KEY, "")
                        val rptName = stream.getStr(REPGRAPH_NAME_KEY, "")
                        val isMemorizedReport = stream.getBoolean(REPGRAPH_MEMORIZED_KEY, false)
                        rptSpec = GraphReportGenerator.findOrMakeReportInfo(book, rptName, rptURL, isMemorizedReport)
                        if (rptSpec == null) {
                            return null
                        }
                    }
                } else {
                    // found spec by UUID, check for report generator
                    if (rptSpec.reportGenerator == null) {
                        return null
                    }
                }
                if (null != rptSpec) {
                    return GraphNode(mdGui, rptSpec)
                }
            } else if (SideBarNodeType.REPORT == nodeType) {
                val uuidToFind = stream.getStr("uuid", null)
                var rptSpec: ReportSpec? = null
                if (null != uuidToFind) {
                    val obj = book.getItemForID(uuidToFind)
                    if (obj is ReportSpec) {
                        rptSpec = obj
                    }
                }
                // The report branch repeats the graph logic above step for step. It differs only
                // in building a ReportNode, so any change to one should be made in both.
                if (null == rptSpec) {
                    // did not find report by UUID, use old search method
                    val rptID = stream.getStr(REPGRAPH_ID_KEY, "")
                    if (!rptID.isNullOrEmpty()) {
                        val rptURL = stream.getStr(REPGRAPH_URL_KEY, "")
                        val rptName = stream.getStr(REPGRAPH_NAME_KEY, "")
                        val isMemorizedReport = stream.getBoolean(REPGRAPH_MEMORIZED_KEY, false)
                        rptSpec = GraphReportGenerator.findOrMakeReportInfo(book, rptName, rptURL, isMemorizedReport)
                        if (rptSpec == null) {
                            return null
                        }
                    }
                } else {
                    // found spec by UUID, check for report generator
                    if (rptSpec.reportGenerator == null) {
                        return null
                    }
                }
                if (null != rptSpec) {
                    return ReportNode(mdGui, rptSpec)
                }
            }
            return null
        }
    }


    /**
     * Orders sidebar nodes by child type sort order first, then by child subtype, and then by the
     * nodes' own comparison. For example, two account nodes with the same type are ordered by
     * subtype, such as the bank code against the credit card code, before their names matter.
     */
    private class NodeComparator : Comparator<SBTreeNode> {
        override fun compare(left: SBTreeNode, right: SBTreeNode): Int {
            // first check child type
            val th: Int = left.childType.sortOrder
            val oh: Int = right.childType.sortOrder
            var cmp: Int = th.compareTo(oh)
            if (cmp != 0) {
                return cmp
            }

            // then the sub-type (for income/expense/etc)
            val ty: Int = left.childSubType
            val oy: Int = right.childSubType
            cmp = ty.compareTo(oy)
            if (cmp != 0) {
                return cmp
            }
            // finally compare nodes
            cmp = left.compareNode(right)
            if (cmp != 0) {
                return cmp
            }
            // Equal nodes are only logged. They still compare as 0, so the sort keeps their
            // relative order.
            AppDebug.DEBUG.log(SidebarNodeListNodeComparatorCompareClosure(left, right))
            return 0
        }
    }

    /** The root header node. */
    val rootHeader: HeaderNode
    /** A list of all the nodes in the node list. */
    val nodes: MutableList<SBTreeNode> = ArrayList()
    /** The home page. */
    val homePageNode: HomePageNode by lazy { HomePageNode(mdGUI, book) }
    /** the Reminders node. */
    val remindersNode: RemindersNode by lazy { RemindersNode(mdGUI, book) }

    /** the Bank header node. */
    val bankHeader: HeaderNode by lazy {
        HeaderNode(
            mdGUI,
            book,
            SideBarNodeType.ACCOUNT,
            Account.AccountType.BANK.code()
        )
    }

    /** the Credit Card header node. */
    val creditCardHeader: HeaderNode by lazy {
        HeaderNode(
            mdGUI,
            book,
            SideBarNodeType.ACCOUNT,
            Account.AccountType.CREDIT_CARD.code()
        )
    }

    /** the Invest header node. */
    val investHeader: HeaderNode by lazy {
        HeaderNode(
            mdGUI,
            book,
            SideBarNodeType.ACCOUNT,
            Account.AccountType.INVESTMENT.code()
        )
    }

    /** the Asset header node. */
    val assetHeader: HeaderNode by lazy {
        HeaderNode(
            mdGUI,
            book,
            SideBarNodeType.ACCOUNT,
            Account.AccountType.ASSET.code()
        )
    }

    /** the Liability header node. */
    val liabilityHeader: HeaderNode by lazy {
        HeaderNode(
            mdGUI,
            book,
            SideBarNodeType.ACCOUNT,
            Account.AccountType.LIABILITY.code()
        )
    }

    /** the Loan header node. */
    val loanHeader: HeaderNode by lazy {
        HeaderNode(
            mdGUI,
            book,
            SideBarNodeType.ACCOUNT,
            Account.AccountType.LOAN.code()
        )
    }

    /** the Income header node. */
    val incomeHeader: HeaderNode by lazy {
        HeaderNode(
            mdGUI,
            book,
            SideBarNodeType.INCOME,
            Account.AccountType.INCOME.code()
        )
    }

    /** the Expense header node. */
    val expenseHeader: HeaderNode by lazy {
        HeaderNode(
            mdGUI,
            book,
            SideBarNodeType.EXPENSE,
            Account.AccountType.EXPENSE.code()
        )
    }

    /** the Budget header node. */
    val budgetHeader: HeaderNode by lazy { HeaderNode(mdGUI, book, SideBarNodeType.BUDGET, -1) }
    /** the Graph/Reports header node. */
    val graphsReportsHeader: HeaderNode by lazy { HeaderNode(mdGUI, book, SideBarNodeType.REPGRAPH, -1) }

    /**
     * Convenience method to return the number of nodes in this list.  The count includes both parent/header nodes
     * and leaf nodes.
     */
    val count: Int
        get() = nodes.size

    val graphReportComparator: ReportComparator

    /**
     * The migration must run before reloadNodes, because reloadNodes reads the showInSidebar flags
     * that the migration writes. The allPossibleItems list skips the migration and never writes
     * settings.
     */
    init {
        val resources = mdGUI.resources
        this.rootHeader = HeaderNode(mdGUI, book, SideBarNodeType.ROOT, 0)
        this.graphReportComparator = ReportComparator(resources)
        if (this.listType == NodeListType.currentItems) {
            migrateFromPre2024Configuration()
        }
        reloadNodes()
    }


    /**
     * Handle legacy/pre-2024 configurations.  This migration is generally designed to preserve previous behavior
     * and configuration state, but in a manner compatible with the new configuration system.
     *
     * The legacy lists of removed and added nodes are translated into the "showInSidebar" flag of the represented
     * records, after which the settings are marked as migrated.
     */
    private fun migrateFromPre2024Configuration() {
        val workingBook = book
        // get book settings
        val localStorage = workingBook.localStorage ?: return
        val proxy: LocalStorage = localStorage
        // check if we've already migrated the settings
        val migratedPast2024 = proxy.getBoolean(MIGRATED_NODES_2024_SETTINGS_KEY) ?: false
        // Once this flag is true, the legacy add and remove lists are never read again.
        if (migratedPast2024) {
            return
        }

        // Check if we have removed/added node sets to migrate.
        val removedNodeSetStr = proxy.getString(REMOVED_NODES_SETTINGS_KEY, "")
        val addedNodeSetStr = proxy.getString(ADDED_NODES_SETTINGS_KEY, "")
        // With no legacy data, the list is marked as migrated right away, so later startups return
        // at the check above.
        if (removedNodeSetStr.isBlank() && addedNodeSetStr.isBlank()) {
            // there aren't any legacy configurations so we can mark as migrated and return
            proxy.put(MIGRATED_NODES_2024_SETTINGS_KEY, true)
            proxy.save()
            return
        }

        // OK, we got through some gauntlets, so let's clear to look at migrating, now
        var migrated = false
        // These counters are kept in holders so they can be handed to the log closure below after
        // the loops update them.
        val numRemoved = AtomicReference<Int?>(0)
        val numAdded = AtomicReference<Int?>(0)

        if (!removedNodeSetStr.isBlank()) {
            // we have one or more nodes that were added to the removed nodes set
            val removedNodesTable = StreamTable()
            try {
                removedNodesTable.readFrom(removedNodeSetStr)
            } catch (e: Exception) {
                // If parsing fails, the table is still read below. A partly filled or empty table
                // simply yields fewer or no entries.
                AppDebug.ALL.log("Error parsing removed nodes table", e)
            }

            val removedNodeData = removedNodesTable.getStrList(NODES_KEY)
            if (removedNodeData.isNotEmpty()) {
                // we have an actual configured set of removed nodes
                for (removedNodeSettings in removedNodeData) {
                    val removedNode = loadMigratedNodeFromSettings(mdGUI, workingBook, removedNodeSettings)
                    if (removedNode != null) {
                        val rdp = removedNode.representedObject
                        if (rdp != null) {
                            rdp.showInSidebar = false
                            migrated = true
                            numRemoved.set((numRemoved.get() ?: 0) + 1)
                        } else {
                            AppDebug.ALL.log("Unable to migrate removed node from legacy sidebar settings: $removedNodeSettings")
                        }
                    }                }
            }
        }

        if (!addedNodeSetStr.isBlank()) {
            // we have one or more nodes that were added to the added nodes set
            val addedNodesTable = StreamTable()
            try {
                addedNodesTable.readFrom(addedNodeSetStr)
            } catch (ignore: StringEncodingException) {
                ignore.printStackTrace()
            }
            val addedNodeData = addedNodesTable.getStrList(NODES_KEY)
            if (addedNodeData.isNotEmpty()) {
                // we have an actual configured set of added nodes
                for (addedNodeSettings in addedNodeData) {
                    val addedNode = loadMigratedNodeFromSettings(mdGUI, workingBook, addedNodeSettings)
                    if (addedNode != null) {
                        val rdp = addedNode.representedObject
                        if (rdp != null) {
                            rdp.showInSidebar = true
                        }
                        // An added node counts as migrated even when it has no represented object.
                        // In that case no flag is written, unlike the removed-nodes loop, which
                        // logs those nodes as failures.
                        migrated = true
                        numAdded.set((numAdded.get() ?: 0) + 1)
                    } else {
                        AppDebug.ALL.log("Unable to migrate added node from legacy sidebar settings: $addedNodeSettings")
                    }
                }
            }
        }

        // The migrated flag is saved only if at least one node was converted. If every entry
        // failed to resolve, the migration is tried again on the next construction.
        if (migrated) {
            AppDebug.ALL.log(SidebarNodeListMigrateFromPre2024ConfigurationSummaryLogClosure(numAdded, numRemoved))
            proxy.put(MIGRATED_NODES_2024_SETTINGS_KEY, true)
            proxy.save()
        }
    }

    /**
     * Returns the correct type of header node as the parent of an [AccountNode] instance, based on the type of
     * the node's account.
     *
     * Categories are added to the "Income" and "Expense" headers.
     */
    private fun accountHeader(node: AccountNode): HeaderNode {
        // Securities share the investment header. The when has no else branch, so adding a new
        // account type breaks compilation here until it is mapped.
        return when (node.account.accountType) {
            Account.AccountType.ROOT -> rootHeader
            Account.AccountType.BANK -> bankHeader
            Account.AccountType.CREDIT_CARD -> creditCardHeader
            Account.AccountType.INVESTMENT -> investHeader
            Account.AccountType.SECURITY -> investHeader
            Account.AccountType.ASSET -> assetHeader
            Account.AccountType.LIABILITY -> liabilityHeader
            Account.AccountType.LOAN -> loanHeader
            Account.AccountType.EXPENSE -> expenseHeader
            Account.AccountType.INCOME -> incomeHeader
        }
    }

    /**
     * Private convenience method. Add a node to the content tree without deciding whether or not it should be
     * shown; just decide where to put it in the tree. Returns node we added to.
     */
    private fun addNode(tn: SBTreeNode): HeaderNode {
        val parentNode: HeaderNode
        // Top-level nodes and headers go straight under the root, whatever their child type.
        if (tn.isTopLevelNode) {
            // always top-level
            parentNode = rootHeader
        } else if (tn is HeaderNode) {
            // headers go directly under the root
            parentNode = rootHeader
        } else when (tn.childType) {
            SideBarNodeType.BUDGET -> parentNode = budgetHeader
            // These casts assume any node with an account-like child type is an AccountNode. Any
            // other class with these types would throw ClassCastException.
            SideBarNodeType.CATEGORY -> parentNode = accountHeader(tn as AccountNode)
            SideBarNodeType.EXPENSE -> parentNode = accountHeader(tn as AccountNode)
            SideBarNodeType.INCOME -> parentNode = accountHeader(tn as AccountNode)
            SideBarNodeType.ROOT -> parentNode = rootHeader
            SideBarNodeType.ACCOUNT -> parentNode = accountHeader(tn as AccountNode)
            SideBarNodeType.REMINDERS -> parentNode = rootHeader
            SideBarNodeType.HOME_PAGE -> parentNode = rootHeader
            SideBarNodeType.REPGRAPH -> parentNode = graphsReportsHeader
            SideBarNodeType.GRAPH -> parentNode = graphsReportsHeader
            SideBarNodeType.REPORT -> parentNode = graphsReportsHeader
            SideBarNodeType.HEADER -> parentNode = rootHeader
        }

        // make sure the parent header is added to the root header
        if (rootHeader != parentNode && !nodes.contains(parentNode)) {
            rootHeader.add(parentNode)
            nodes.add(parentNode)
        }
        parentNode.add(tn)
        nodes.add(tn)
        return parentNode
    }

    /**
     * Rebuilds the node list from the book's accounts, categories, budgets, graphs and reports, then sorts
     * the children of the root header.
     */
    fun reloadNodes() {
        // The lazy header instances live as long as this list and keep their children between
        // reloads. Their children must be cleared here, or a reload would list every node twice
        // under its header.
        rootHeader.removeAllChildren()
        for (next in nodes) {
            // remove all children from the headers
            if (next is HeaderNode) {
                next.removeAllChildren()
            }
        }
        // clear the nodes list as well
        nodes.clear()

        // add the home page node
        addNode(homePageNode)
        // add the reminders node
        addNode(remindersNode)

        // add the accounts and categories
        var aiter: Iterator<Account> = AccountUtil.getAccountIterator(book)
        while (aiter.hasNext()) {
            val acct = aiter.next()
            val type = acct.accountType
            // Categories are skipped here and added by the second pass, so accounts and categories
            // arrive in two separate groups. The final sort still orders them by child type.
            if (!type.allowInSidebar || type.isCategory) {
                continue
            }
            // In the allPossibleItems list, every allowed account is included regardless of its
            // flag. This lets the full list offer hidden accounts for adding.
            if (listType == NodeListType.allPossibleItems || acct.showInSidebar) {
                val n = AccountNode(mdGUI, acct)
                addNode(n)
            }
        }
        aiter = AccountUtil.getAccountIterator(book)
        while (aiter.hasNext()) {
            val acct = aiter.next()
            val type = acct.accountType
            if (!type.allowInSidebar || !type.isCategory) {
                continue // only want categories
            }
            // As with accounts, every allowed category is included in the allPossibleItems list
            // regardless of its flag, so hidden categories can be offered for adding.
            if (listType == NodeListType.allPossibleItems || acct.showInSidebar) {
                val n = AccountNode(mdGUI, acct)
                addNode(n)
            }
        }

        // add the budgets
        val budgets = book.budgets.allBudgets
        for (bdgt in budgets) {
            if (listType != NodeListType.allPossibleItems && !bdgt.showInSidebar) {
                continue
            }
            val n = BudgetNode(mdGUI, bdgt)
            addNode(n)
        }

        // sort all of the graphs and add them to the list
        val graphs: List<ReportSpec> = book.memorizedItems.graphs.sortedWith(graphReportComparator)
        for (grph in graphs) {
            if (listType != NodeListType.allPossibleItems && !grph.showInSidebar) {
                continue
            }
            val n = GraphNode(mdGUI, grph)
            addNode(n)
        }

        // sort all of the reports and add them to the list
        val reports: List<ReportSpec> =
            book.memorizedItems.reports.sortedWith(graphReportComparator)
        for (rprt in reports) {
            if (listType != NodeListType.allPossibleItems && !rprt.showInSidebar) {
                continue
            }
            val n = ReportNode(mdGUI, rprt)
            addNode(n)
        }

        // sort all of the children
        rootHeader.sortChildren(NodeComparator())
    }

    /**
     * Removes the specified node from the sidebar list by clearing the showInSidebar flag of the record it
     * represents.
     *
     * @param nodeToDelete The node to delete.
     * @param markAsRemoved True to clear the record's showInSidebar flag, false to only report whether it is shown.
     * @return True if the node's record was shown in the sidebar before this call, false if it was not.
     */
    fun removeNode(nodeToDelete: SBTreeNode, markAsRemoved: Boolean = true): Boolean {
        // The return value is the flag's state before this call. Passing markAsRemoved = false
        // turns the call into a query that changes nothing.
        var wasRemoved = false
        val rdp = nodeToDelete.representedObject
        // A node with no represented object cannot be hidden, and the result is always false.
        if (rdp != null) {
            wasRemoved = rdp.showInSidebar
            if (markAsRemoved) {
                rdp.showInSidebar = false
            }
        }
        return wasRemoved
    }
}
