/*
 * Keeps the sidebar's Swing tree model in step with an account book and the main GUI. setData and
 * setGUI attach listener objects to the book (accounts, budgets, memorized reports, currencies)
 * and to the GUI (app events, preferences). Those listeners either call updateTree, which asks
 * each node to update itself, or edit a flat node list and pass it to saveAndRefresh. That list is
 * stashed in a field, and the refresher later writes headers and nodes to settings and calls
 * reload. reload builds a new tree model from settings and installs it through setTreeModel, which
 * swaps the model while holding one lock object.
 */
package com.pelnovia.apps.md.view.gui.sidebar;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetList;
import com.zaltaria.pelnovia.model.BudgetListener;
import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.MemorizedItemListener;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.pelnovia.apps.md.controller.AppEventListener;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.AccountNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.BudgetNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.GraphNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.HeaderNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.ReportNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeFactory;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SideBarNodeType;
import com.pelnovia.awt.CollapsibleRefresher;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;

public class SideBarModel {

    /**
     * Lock for _treeModel: setTreeModel swaps the model, and getTreeModel and cleanup read it,
     * while holding this object.
     */
    private final Object _treeModelSync = new Object();

    private DefaultTreeModel _treeModel;
    private AccountBook book;
    private PelnoviaGUI _mdGui;
    private SideBarComponent _controller;
    /**
     * Each listener is a single final instance, so the object later passed to a remove call is the
     * same one that was added.
     */
    private final BudgetListener _budgetListener = new SideBarBudgetListener();
    private final AccountListener _accountListener = new SideBarAccountListener();
    private final CurrencyListener _currencyListener = new SideBarCurrencyListener();
    private final AppEventListener _appEventListener = new SideBarEventListener();
    private final SideBarMemorizedListener _memorizedItemListener = new SideBarMemorizedListener();
    private final PreferencesListener _preferencesListener = new SideBarPreferencesListener();

    /**
     * Starts with a tree holding only a root header node; reload later replaces it with a tree
     * built from settings.
     */
    SideBarModel(SideBarComponent controller) {
        _controller = controller;

        HeaderNode root = new HeaderNode(_mdGui, SideBarNodeType.ROOT, Account.AccountType.ROOT.code());
        _treeModel = new DefaultTreeModel(root, false);
    }

    /**
     * Calls cleanup on the nodes of the outgoing model before the swap. For a non-null model, it
     * then has each new node update against the GUI and fires updateTreeView. treeModelChanged is
     * fired in both cases, with the new model, possibly null, as its value.
     */
    void setTreeModel(DefaultTreeModel treeModel) {
        cleanup();

        synchronized (_treeModelSync) {
            _treeModel = treeModel;
        }

        if(_treeModel != null) {
            updateTree(true);
        }

        _controller._eventNotify.firePropertyChange("treeModelChanged", null, treeModel);
    }

    DefaultTreeModel getTreeModel() {
        synchronized (_treeModelSync) {
            return _treeModel;
        }
    }

    /**
     * Find the node in the current tree model with the specified URI
     * If none is found, return null.
     */
    public SBTreeNode nodeWithURI(String uri) {
        if(uri == null) {
            return null;
        }

        // get all the tree nodes from our current model
        for(SBTreeNode node : SideBarNodeFactory.getNodesFromTree(getTreeModel())) {
            // for each node, see if its matched
            String testURI = node.getURL();
            // Nodes are scanned in the order getNodesFromTree returns them, so the first node with
            // an equal URL wins. Nodes with a null URL never match.
            if(testURI != null && testURI.equals(uri)) {
                return node;
            }
        }

        // return null if there was none matching in the list
        return null;
    }

    /**
     * Rebuilds the whole tree from the settings stored for the book and GUI. Changes not yet
     * written to settings do not appear in the new tree.
     */
    void reload() {
        setTreeModel(SideBarNodeFactory.getBarModelFromSettings(book, _mdGui));
    }

    /**
     * Calls cleanUp on every node of the current model, and does nothing when there is no model.
     * It runs both before a model swap and when the file is closing.
     */
    void cleanup() {
        if(_treeModel == null) {
            return;
        }

        synchronized (_treeModelSync) {
            List<SBTreeNode> currentList = SideBarNodeFactory.getNodesFromTree(_treeModel);

            for(SBTreeNode node : currentList) {
                node.cleanUp();
            }
        }
    }

    void setData(AccountBook book) {
        this.book = book;

        // The removals run before the adds so that setting the same book again does not add a
        // second copy of each listener, provided the book's remove calls undo a matching add. A
        // NullPointerException during removal is only printed to standard error, so the adds below
        // still run.
        if (book != null) {
            try {
                book.removeAccountListener(_accountListener);
                book.getBudgets().removeListener(_budgetListener);
                book.getMemorizedItems().removeListener(_memorizedItemListener);
                book.getCurrencies().removeCurrencyListener(_currencyListener);
            } catch (NullPointerException e) {
                System.err.println("exception while cleaning up sidebar listeners: " + e);
            }
        }

        if (book != null) {
            book.addAccountListener(_accountListener);
            book.getBudgets().addListener(_budgetListener);
            book.getMemorizedItems().addListener(_memorizedItemListener);
            book.getCurrencies().addCurrencyListener(_currencyListener);
        }
    }

    public AccountBook getData() {
        return book;
    }

    /**
     * Moves the app-event and preferences listeners from the previous GUI to the new one. Passing
     * null detaches them and leaves the model with no GUI, which makes updateTree return at once.
     */
    void setGUI(PelnoviaGUI mdGUI) {
        if(_mdGui != null) {
            _mdGui.getMain().removeAppEventListener(_appEventListener);
            _mdGui.getPreferences().removeListener(_preferencesListener);
        }

        _mdGui = mdGUI;

        if(_mdGui != null) {
            _mdGui.getMain().addAppEventListener(_appEventListener);
            _mdGui.getPreferences().addListener(_preferencesListener);
        }
    }

    PelnoviaGUI getGUI() {
        return _mdGui;
    }

    /**
     * Remove a node from the list currently represented in the user's settings.
     */
    void removeNode(SBTreeNode nodeToDelete) {
        // Works on the list loaded from settings rather than on the live tree, so the removal is
        // saved against what the user stored.
        List<SBTreeNode> currentList = SideBarNodeFactory.loadUserListFromSettings(getData(), getGUI());
        removeNodeFromList(currentList, nodeToDelete);
    }

    /**
     * Removal from the list uses the node's equals, so nodeToDelete need not be the same instance
     * that sits in the tree. A null node, such as nodeWithURI returns when nothing matches, is
     * ignored. If the list holds no equal node, nothing is saved or refreshed.
     */
    void removeNodeFromList(List<SBTreeNode> currentList, SBTreeNode nodeToDelete) {
        if(nodeToDelete == null) {
            return;
        }

        nodeToDelete.equals(_controller.getSelectedNode());

        // remove the item from the list, and if we actually remove something, then we know we need to save
        // and refresh, otherwise we'll just exit
        if(currentList.remove(nodeToDelete)) {
            HeaderNode parent = nodeToDelete.getParent();
            // A node built only for matching, as in memorizedReportRemoved, may have no parent. In
            // that case nodeStructureChanged receives null, which DefaultTreeModel ignores.
            if (parent != null) {
                parent.remove(nodeToDelete);
            }

            // update the UI
            _treeModel.nodeStructureChanged(parent);

            saveAndRefresh(currentList);
        }
    }

    /** This refresher stashes the user chosen node list while collapsing/batching refreshes */
    public List<SBTreeNode> currentList = null;
    /**
     * The queued task takes the stashed list and clears the field before refreshing, so the next
     * saveAndRefresh starts a new pending list.
     */
    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
        public void run() {
            List<SBTreeNode> tmpList = currentList;
            currentList = null;
            reallyRefresh(tmpList);
        }});

    /**
     * Call this method to save the current list of user selected objects and to refresh the
     * view of the side bar.
     */
    private void saveAndRefresh(List<SBTreeNode> currentList) {
        // The list is stashed before the suspend check, so it is kept even when no refresh is
        // queued.
        this.currentList = currentList;
        if (_mdGui.getSuspendRefreshes()) {
            return; // it will be refreshed later, don't bother for now
        }
        refresher.enqueueRefresh();
    }

    /**
     * The order matters: headers are saved from the tree still on screen, and nodes from the given
     * list, before reload reads the settings back. In the reverse order, the bar would be rebuilt
     * from the old settings.
     */
    void reallyRefresh(List<SBTreeNode> currentList) {
        // first, persist the user choices
        SideBarNodeFactory.saveHeadersToSettings(getData(), getTreeModel());
        SideBarNodeFactory.saveNodesToSettings(getData(), getGUI(), currentList);

        // now, re-draw the model from the settings
        reload();
    }

    /**
     * Unlike removeNode, this matches against the nodes now in the tree, not the list stored in
     * settings.
     */
    private void updateAfterDelete(SBTreeNode nodeToDelete) {
        List<SBTreeNode> currentList = SideBarNodeFactory.getNodesFromTree(getTreeModel());
        removeNodeFromList(currentList, nodeToDelete);
    }

    /**
     * Returns false without changes when a graph node with an equal spec is already in the tree.
     * Otherwise it appends a new graph node to the end of the list and schedules a save and
     * refresh. Only GraphNode entries are compared, so an equal spec held by a ReportNode does not
     * count.
     */
    private boolean addMemorizedGraphIfNew(ReportSpec info) {
        List<SBTreeNode> currentList = SideBarNodeFactory.getNodesFromTree(getTreeModel());

        for(SBTreeNode node : currentList) {
            if(!(node instanceof GraphNode)) {
                continue;
            }
            GraphNode graphNode = (GraphNode)node;
            if(graphNode.getInfo().equals(info)) {
                return false;
            }
        }

        currentList.add(new GraphNode(_mdGui, info));
        saveAndRefresh(currentList);
        return true;
    }

    /**
     * Makes the same check as addMemorizedGraphIfNew, but compares only ReportNode entries and
     * appends a ReportNode.
     */
    private boolean addMemorizedReportIfNew(ReportSpec info) {
        List<SBTreeNode> currentList = SideBarNodeFactory.getNodesFromTree(getTreeModel());

        for(SBTreeNode node : currentList) {
            if(!(node instanceof ReportNode)) {
                continue;
            }
            ReportNode graphNode = (ReportNode)node;
            if(graphNode.getInfo().equals(info)) {
                return false;
            }
        }
        currentList.add(new ReportNode(_mdGui, info));
        saveAndRefresh(currentList);
        return true;
    }


    /**
     * Asks every node to update from the GUI, then fires updateTreeView when notify is set. It
     * does nothing until setGUI has supplied a GUI. The GUI is copied to a local so that every
     * node in this pass sees the same value even if the field changes meanwhile.
     */
    private void updateTree(boolean notify) {
        if (_mdGui == null) {
            return;
        }

        List<SBTreeNode> currentList = SideBarNodeFactory.getNodesFromTree(getTreeModel());

        PelnoviaGUI mdGui = _mdGui;
        for(SBTreeNode node : currentList) {
            node.update(mdGui);
        }

        if(notify) {
            _controller._eventNotify.firePropertyChange("updateTreeView", null, null);
        }
    }

    // --------------------------------------------------------------------------------------------
    //                    L   I   S   T   E   N   E   R   S
    // --------------------------------------------------------------------------------------------

    private class SideBarBudgetListener implements BudgetListener {

        public void budgetListModified(BudgetList budgetList) {
            // na
        }

        /**
         * Each added budget is appended after the current nodes, with no duplicate check.
         */
        public void budgetAdded(Budget budget) {
            List<SBTreeNode> currentList = SideBarNodeFactory.getNodesFromTree(getTreeModel());

            // add the node to the end
            BudgetNode nodeToAdd = new BudgetNode(_mdGui, budget);
            currentList.add(nodeToAdd);
            saveAndRefresh(currentList);
        }

        public void budgetRemoved(Budget budget) {
            // When no node carries the budget's URI, nodeWithURI returns null and nothing is
            // removed.
            updateAfterDelete(nodeWithURI(BudgetNode.uriForBudget(budget)));
        }

        /**
         * A change to any budget rebuilds the whole bar from settings rather than updating one
         * node.
         */
        public void budgetModified(Budget budget) {
            reload();
        }
    }

    private class SideBarCurrencyListener implements CurrencyListener {

        @Override
        public void currencyTableModified(CurrencyTable table) {
          updateTree(true);
        }
    }

    private class SideBarAccountListener implements AccountListener {

        public void accountModified(Account acct) {
            updateTree(true);
        }

        public void accountBalanceChanged(Account acct) {
            updateTree(true);
        }

        public void accountDeleted(Account parentAccount, Account deletedAccount) {
            SBTreeNode nodeToDelete = nodeWithURI(AccountNode.getAccountNodeURI(deletedAccount));
            updateAfterDelete(nodeToDelete);
        }

        public void accountAdded(Account parentAccount, Account newAccount) {
            // Expense and income accounts are not added to the bar; every other new account is
            // appended at the end and the list is saved.
            if(newAccount.getAccountType() == Account.AccountType.EXPENSE
                    || newAccount.getAccountType() == Account.AccountType.INCOME) {
                return;
            }

            List<SBTreeNode> currentList = SideBarNodeFactory.getNodesFromTree(getTreeModel());
            currentList.add(new AccountNode(_mdGui, newAccount));
            saveAndRefresh(currentList);
        }
    }

    private class SideBarEventListener implements AppEventListener  {

        /**
         * Matches on event prefixes: a presave event writes the header state to settings, and a
         * closing event calls cleanup on every node. Any other event, or null, does nothing.
         */
        public void handleEvent(String appEvent) {

            if(appEvent == null) {
                return;
            }

            boolean doCleanup =          appEvent.startsWith("md:file:closing");
            boolean doSaveHeaders =      appEvent.startsWith("md:file:presave");

            if(doSaveHeaders) {
                SideBarNodeFactory.saveHeadersToSettings(getData(), getTreeModel());
            }

            if(doCleanup) {
                // clean up the tree, removing listeners, etc. since the file is closing
                cleanup();
                return;
            }
        }
    }

    private class SideBarMemorizedListener implements MemorizedItemListener {

        public void memorizedReportRemoved(ReportSpec info) {
            // Builds a throwaway node of the kind that matches the report type, only to find an
            // equal node in the tree. Report types other than TEXT and GRAPH are ignored.
            switch (info.getReportGenerator().getReportType()) {
                case TEXT:
                    updateAfterDelete(new ReportNode(_mdGui, info));
                    break;
                case GRAPH:
                    updateAfterDelete(new GraphNode(_mdGui, info));
                    break;
                default:
                    break;
            }
        }

        public void memorizedReportAdded(ReportSpec info) {
            // When the spec is already shown, nothing is appended and the bar is rebuilt from
            // settings instead.
            switch (info.getReportGenerator().getReportType()) {
                case TEXT:
                    if (!addMemorizedReportIfNew(info))
                        SideBarModel.this.reload();
                    break;
                case GRAPH:
                    if (!addMemorizedGraphIfNew(info))
                        SideBarModel.this.reload();
                    break;
                default:
                    break;
            }
        }

        /**
         * A modified report goes through the add path: an equal spec already in the bar leads to a
         * reload, and otherwise a new node is appended.
         */
        public void memorizedReportModified(ReportSpec info) {
            memorizedReportAdded(info);
        }
    }
    private class SideBarPreferencesListener implements PreferencesListener {
        @Override
        public void preferencesUpdated() {
            updateTree(true);
        }
    }

}
