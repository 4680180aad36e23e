package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.ReportSpecManager;
import com.zaltaria.util.Misc;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringEncodingException;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.FullSideBarItemList;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A factory class for obtaining and creating Side Bar Node items.
 *
 */
public final class SideBarNodeFactory {
	
	/**
	 * Loads and returns a list of side bar Nodes from
	 * the user's saved settings.  
	 * 
	 * @param book   The AccountBook to search upon.
	 * @param mdGui  The PelnoviaGUI to load from.
	 * @return       A List of side bar Nodes.
	 */
	static public List<SBTreeNode> loadUserListFromSettings(AccountBook book, PelnoviaGUI mdGui) {
		return loadFromSettings(book, mdGui, null);
	}
	
	/**
	 * Loads and returns a list of side bar Nodes, given
	 * a root parent for category heading.  These will follow
	 * the users saved settings.
	 * 
	 * @param book    The <code>AccountBook</code> to retrieve the settings.
	 * @param mdGui   the <code>PelnoviaGUI</code> to load with.
	 * @param rootNode  The <code>HeaderNode</code> to use.
	 * @return    The loaded list.
	 */
	static public List<SBTreeNode> loadFromSettings(AccountBook book, PelnoviaGUI mdGui, HeaderNode rootNode) {
		List<SBTreeNode> nodes = new ArrayList<SBTreeNode>();
		if (book == null) {
			return nodes; // return
		}
		
		// Get the default list suggestion from FullSideBarItemList
		FullSideBarItemList fullList = new FullSideBarItemList(book, mdGui, false);
		for (SBTreeNode fullNode : fullList.getFullNodeList()) {
			Misc.addNoDuplicates(nodes, fullNode);
		}
		
		// Pull the added/removed nodes from settings.
		String removedNodes = book.getLocalStorage().get("gui.sourceList_remnodes");
		String addedNodes = book.getLocalStorage().getStr("gui.sourceList_addnodes", null);
		// Both keys blank means the user never saved a layout, so the default list is used
		// unchanged.
		if (StringUtils.isBlank(removedNodes) && StringUtils.isBlank(addedNodes)) {
			// Nothing saved
			prepareNodeList(mdGui, nodes, rootNode);
			return nodes;
		}
		if (!StringUtils.isBlank(removedNodes)) {
			// A removed-node string that fails to parse leaves this table empty, so nothing is
			// removed and the defaults stay; parse errors are printed, never thrown.
			StreamTable removedNodesTable = new StreamTable();
			try {
				removedNodesTable.readFrom(removedNodes);
			} catch (StringEncodingException ignore) {
				ignore.printStackTrace();
			}
			String[] nodeData = removedNodesTable.getStrList("nodes");
			if (nodeData != null && nodeData.length > 0) {
				for (String nodeSettings : nodeData) {
					SBTreeNode newNode = loadNodeFromSettings(mdGui, book, nodeSettings);
					if (newNode != null) {
						// Removal relies on SBTreeNode equality, since the node rebuilt from
						// settings is a new object, not the one in the default list.
						nodes.remove(newNode);
					}
				}
			}
		}
		// Additions are applied after removals, so a node saved in both strings ends up shown.
		if (!StringUtils.isBlank(addedNodes)) {
			StreamTable addedNodesTable = new StreamTable();
			try {
				addedNodesTable.readFrom(addedNodes);
			} catch (StringEncodingException ignore) {
				ignore.printStackTrace();
			}
			String[] nodeData = addedNodesTable.getStrList("nodes");
			if (nodeData != null && nodeData.length > 0) {
				for (String nodeSettings : nodeData) {
					SBTreeNode newNode = loadNodeFromSettings(mdGui, book, nodeSettings);
					if (newNode != null) {
						// addNoDuplicates keeps a saved node from appearing twice when the default
						// list already holds an equal one.
						Misc.addNoDuplicates(nodes, newNode);
					}
				}
			}
		}
		prepareNodeList(mdGui, nodes, rootNode);
		return nodes;
	}
	
	/**
	 * Save a list of node object. 
	 * 
	 * @param book  The <code>AccountBook</code> to retrieve the settings.
	 * @param mdGui   the <code>PelnoviaGUI</code> to load with.
	 * @param nodeList  The nodes currently shown in the side bar.
	 */
	static public void saveNodesToSettings(AccountBook book, PelnoviaGUI mdGui, List<SBTreeNode> nodeList) {
		// An empty list returns without writing, so hiding every node leaves the previous settings
		// in place.
		if (book == null || nodeList == null || nodeList.isEmpty()) {
			return;
		}

		// Only the difference from the default list is stored: defaults missing from the shown
		// list go to the removed string.
		FullSideBarItemList fullList = new FullSideBarItemList(book, mdGui, false);
		List<SBTreeNode> removedNodes = new ArrayList<SBTreeNode>();
		for (SBTreeNode possibleNode : fullList.getFullNodeList()) {
			if (!nodeList.contains(possibleNode)) {
				removedNodes.add(possibleNode);
			}
		}
		book.getLocalStorage().put("gui.sourceList_remnodes", saveNodesToSettings(removedNodes));
		
		List<SBTreeNode> addedNodes = new ArrayList<SBTreeNode>();
		for (SBTreeNode existingNode : nodeList) {
			SideBarNodeType t = existingNode.getChildType();
			// Only income and expense category nodes are written as additions; every other shown
			// node must come back from the default list on load.
			if (SideBarNodeType.INCOME.equals(t) || SideBarNodeType.EXPENSE.equals(t)) {
				Misc.addNoDuplicates(addedNodes, existingNode);
			}
		}
		book.getLocalStorage().put("gui.sourceList_addnodes", saveNodesToSettings(addedNodes));
		// Both keys are written before a single save, so the removed and added strings are stored
		// together.
		book.getLocalStorage().save();
	}
	
	/**
	 * Stores the headers in the user settings.
	 * 
	 * @param book   The <code>AccountBook</code> to retrieve the settings.
	 * @param model  A <code>DefaultTreeModel</code>
	 */
	static public void saveHeadersToSettings(AccountBook book, DefaultTreeModel model) {
		if (book == null) {
			return;
		}
		book.getLocalStorage().put("gui.sourceList_headers", saveHeadersToSettings(model));
		book.getLocalStorage().save();
	}
	
	/**
	 * Retrieve a new defaulttreemodel from settings.
	 * 
	 * @param book  The <code>AccountBook</code> to use.
	 * @param mdGui  The <code>PelnoviaGUI</code>.
	 * @return A new <code>DefaultTreeModel</code>
	 */
	static public DefaultTreeModel getBarModelFromSettings(AccountBook book, PelnoviaGUI mdGui) {
		// Subtype 0 is the root's subtype; header matching in getParentNode only looks at the
		// root's children.
		HeaderNode root = new HeaderNode(mdGui, SideBarNodeType.ROOT, 0);
		DefaultTreeModel result = new DefaultTreeModel(root, false);

		// null book will result in empty default model
		if (book == null || mdGui == null) {
			return result;
		}
		
		// Home and reminders nodes are added to the root before the saved nodes, so they are never
		// subject to the removed list.
		root.add(new HomePageNode(mdGui, book));
		root.add(new RemindersNode(mdGui));
		loadFromSettings(book, mdGui, root);
		// Header expansion is read after loadFromSettings has created the header nodes it applies
		// to.
		loadHeadersFromSettings(book, mdGui, result);
		return result;
	}

	/**
	 * Adds each node in a list to its header under the given root.
	 * 
	 * @param root  the <code>HeaderNode</code> to use.
	 * @param nodeList  A list of <code>SBTreeNode</code> objects.
	 */
	static public void setNodeHeaders(HeaderNode root, List<SBTreeNode> nodeList) {
		for (SBTreeNode node : nodeList) {
			HeaderNode parent = getParentNode(root, node);
			parent.add(node);
		}
	}
	
	/**
	 * Return the table heading for the given <code>SideBarNodeType</code> and
	 * <code>Account.AccountType</code> code.
	 * 
	 * @param resources    The <code>MDResourceProvider</code>.
	 * @param type         The <code>SideBarNodeType</code> object.
	 * @param subType      The <code>Account.AccountType</code> code.
	 * @return             A <code>String</code> for the account type.
	 */
	static public String getNodeTypeHeader(MDResourceProvider resources, SideBarNodeType type, int subType) {
		switch (type) {
			case ACCOUNT:
				// Only account types with a listed heading get a name; any other code yields an
				// empty string.
				switch (Account.AccountType.typeForCode(subType)) {
					case BANK:
						return resources.getStr("acct_type1000S");
					case CREDIT_CARD:
						return resources.getStr("acct_type2000S");
					case ASSET:
						return resources.getStr("acct_type4300S");
					case LIABILITY:
						return resources.getStr("acct_type4600S");
					case INVESTMENT:
						return resources.getStr("acct_type3000S");
					case LOAN:
						return resources.getStr("acct_type5000S");
					default:
						return "";
				}
			case CATEGORY:
				return resources.getStr("CATEGORIES");
			case INCOME:
				return resources.getStr("INCOME CAT");
			case EXPENSE:
				return resources.getStr("EXPENSE CAT");
			case HOME_PAGE:
				return resources.getStr("home");
			case BUDGET:
				return resources.getStr("BUDGETS");
			case REPGRAPH:
				return resources.getStr("REPGRAPHS");
			case REPORT:
				return resources.getStr("REPORTS");
			case GRAPH:
				return resources.getStr("GRAPHS");
			default:
				return "";
		}
	}
	
	/**
	 * Returns a full list of <code>AccountNode</code> objects for the given
	 * <code>AccountBook</code> object.
	 * 
	 * @param mdGui   The <code>PelnoviaGUI</code>.
	 * @param book    The <code>AccountBook</code> to search upon.
	 * @return        A <code>List</code> of <code>SBTreeNode</code> nodes.
	 */
	static public List<SBTreeNode> getFullAccountNodeList(PelnoviaGUI mdGui, AccountBook book) {
		List<SBTreeNode> nodeList = new ArrayList<SBTreeNode>();
		// Accounts are iterated from the root account, unlike the category list, which passes the
		// book itself.
		Iterator acctIter = AccountUtil.getAccountIterator(book.getRootAccount());
		while (acctIter.hasNext()) {
			Account account = (Account)acctIter.next();
			// This call's result is unused; the switch below reads the type again.
			account.getAccountType();
			switch (account.getAccountType()) {
			case EXPENSE:
			case INCOME:
			case ROOT:
			case SECURITY:
				// Categories, the root and securities are not listed as accounts.
				break;
			default:
				nodeList.add(new AccountNode(mdGui, account));
				break;
			}
		}
		return nodeList;
	}
	
	/**
	 * Returns a full list of <code>AccountNode</code> objects for the given
	 * <code>AccountBook</code> object, with all sub-categories in one list.
	 * 
	 * @param mdGui   The <code>PelnoviaGUI</code>.
	 * @param book    The <code>AccountBook</code> to search upon.
	 * @return        A <code>List</code> of <code>SBTreeNode</code> nodes.
	 */
	static public List<SBTreeNode> getFullCategoryNodeList(PelnoviaGUI mdGui, AccountBook book) {
		List<SBTreeNode> nodeList = new ArrayList<SBTreeNode>();
		Iterator acctIter = AccountUtil.getAccountIterator(book);
		while (acctIter.hasNext()) {
			Account account = (Account)acctIter.next();
			Account.AccountType t = account.getAccountType();
			// Only expense and income accounts are kept, so the root and all asset-side accounts
			// are skipped.
			if (t != Account.AccountType.EXPENSE && t != Account.AccountType.INCOME) {
				continue;
			}
			nodeList.add(new AccountNode(mdGui, account));
		}
		return nodeList;
	}
	
	/**
	 * Retrieves a full list of <code>BudgetNode</code> objects for the given
	 * <code>AccountBook</code> object.
	 * 
	 * @param mdGui   The <code>PelnoviaGUI</code>.
	 * @param book    The <code>AccountBook</code> to search upon.
	 * @return        A <code>List</code> of <code>SBTreeNode</code> nodes.
	 */
	static public List<SBTreeNode> getFullBudgetNodeList(PelnoviaGUI mdGui, AccountBook book) {
		List<SBTreeNode> nodeList = new ArrayList<SBTreeNode>();
		for (Budget budget : book.getBudgets().getAllBudgets()) {
			nodeList.add(new BudgetNode(mdGui, budget));
		}
		return nodeList;
	}
	
	/**
	 * Returns a full list of <code>GraphNode</code> objects for the given
	 * <code>AccountBook</code> object.
	 * 
	 * @param book    The <code>AccountBook</code> to search upon.
	 * @param mdGui   The <code>PelnoviaGUI</code>.
	 * @return        A <code>List</code> of <code>SBTreeNode</code> nodes.
	 */
	static public List<SBTreeNode> getFullGraphNodeList(AccountBook book, PelnoviaGUI mdGui) {
		List<SBTreeNode> nodeList = new ArrayList<SBTreeNode>();
		loadAllGraphs(book, mdGui, nodeList);
		return nodeList;
	}
	
	/**
	 * Returns a full list of <code>ReportNode</code> objects for the given
	 * <code>AccountBook</code> object.
	 * 
	 * @param book    The <code>AccountBook</code> to search upon.
	 * @param mdGui   The <code>PelnoviaGUI</code>.
	 * @return        A <code>List</code> of <code>SBTreeNode</code> nodes.
	 */
	static public List<SBTreeNode> getFullReportNodeList(AccountBook book, PelnoviaGUI mdGui) {
		List<SBTreeNode> nodeList = new ArrayList<SBTreeNode>();
		loadAllReports(book, mdGui, nodeList);
		return nodeList;
	}

	/**
	 * Return all the leaf nodes for the given tree.
	 * @param model A <code>TreeModel</code>
	 * @return   A <code>List</code> of <code>SBTreeNode</code>
	 */
	static public List<SBTreeNode> getNodesFromTree(TreeModel model) {
		// Only two levels are read: the root's direct children and the children of header nodes
		// under it.
		HeaderNode root = (HeaderNode)model.getRoot();
		List<SBTreeNode> nodeList = new ArrayList<SBTreeNode>();
		Enumeration childEnum = root.children();
		while (childEnum.hasMoreElements()) {
			Object childObj = childEnum.nextElement();
			if (childObj instanceof HeaderNode) {
				HeaderNode parent = (HeaderNode)childObj;
				Enumeration leafEnum = parent.children();
				while (leafEnum.hasMoreElements()) {
					Object leafObj = leafEnum.nextElement();
					if (leafObj instanceof SBTreeNode) {
						Misc.addNoDuplicates(nodeList, (SBTreeNode)leafObj);
					}
				}
			} else if (childObj instanceof SBTreeNode) {
				Misc.addNoDuplicates(nodeList, (SBTreeNode)childObj);
			}
		}
		return nodeList;
	}
	
	/**
	 * Find a node in the given <code>TreeModel</code>.
	 */
	public static TreePath findNodeInTree(TreeModel model, SBTreeNode searchNode) {
		if (model == null) {
			return null;
		}
		HeaderNode root = (HeaderNode)model.getRoot();
		return searchTreeRecursively(searchNode, root, new TreePath(root));
	}
	
	/** Private constructor for static factory. */
	private SideBarNodeFactory() { /** Static only **/ }
	
    /**
	 * Prepare a list of <code>SBTreeNode</code> objects with
	 * added to the given <code>HeaderNode</code>.  If no
	 * <code>HeaderNode</code> object is present, it will be
	 * built here.
	 */
	static private void prepareNodeList(PelnoviaGUI mdGui, List<SBTreeNode> nodes, HeaderNode root) {
		HeaderNode rootNode;
		if (root == null) {
			rootNode = new HeaderNode(mdGui, SideBarNodeType.ROOT, 0);
		} else {
			rootNode = root;
		}
		// Sorting before headers are assigned fixes the order in which new headers are appended to
		// the root.
		Collections.sort(nodes, new NodeComparator());
		setNodeHeaders(rootNode, nodes);
	}
	
	static private TreePath searchTreeRecursively(SBTreeNode searchNode, HeaderNode searchRoot, TreePath treePath) {
		Enumeration childEnum = searchRoot.children();
		while (childEnum.hasMoreElements()) {
			// Every child is cast to SBTreeNode, so the tree must hold only SBTreeNode objects or
			// this throws ClassCastException.
			SBTreeNode childNode = (SBTreeNode)childEnum.nextElement();
			if (childNode instanceof HeaderNode) {
				HeaderNode parent = (HeaderNode)childNode;
				TreePath result =
					searchTreeRecursively(searchNode, parent, treePath.pathByAddingChild(parent));
				if (result != null) {
					return result;
				}
			} else if (searchNode.equals(childNode)) {
				return treePath.pathByAddingChild(childNode);
			}
		}
		return null;
	}
	
	static private SBTreeNode loadNodeFromSettings(PelnoviaGUI mdGui, AccountBook book, String nodeSettings) {
		StreamTable stream = new StreamTable();
		boolean valid = false;
		try {
			stream.readFrom(nodeSettings);
			valid = true;
		} catch (StringEncodingException ignore) {
			ignore.printStackTrace();
		}
		if (!valid) {
			return null;
		}
		SBTreeNode result = null;
		String type = (String)stream.get("NodeType");
		SideBarNodeType nodeType = SideBarNodeType.fromString(type);
		if (SideBarNodeType.ACCOUNT.equals(nodeType) ||
				SideBarNodeType.INCOME.equals(nodeType) ||
				SideBarNodeType.EXPENSE.equals(nodeType) ||
				SideBarNodeType.CATEGORY.equals(nodeType)) {
			// A missing or negative account id yields no node rather than an error.
			int accountID = stream.getInt("acctId", -1);
			if (accountID >= 0) {
				Account account = book.getAccountByNum(accountID);
				if (account != null) {
					result = new AccountNode(mdGui, account);
				}
			}
		} else if (SideBarNodeType.BUDGET.equals(nodeType)) {
			String budgetKey = stream.getStr("bdgtId", "");
			if (budgetKey != null && budgetKey.length() > 0) {
				Budget budget = book.getBudgets().getBudgetWithKey(budgetKey);
				if (budget != null) {
					result = new BudgetNode(mdGui, budget);
				}
			}
		} else if (SideBarNodeType.GRAPH.equals(nodeType)) {
			// A saved uuid is tried first; the report id, URL and name fields are the fallback
			// when the uuid is absent or no longer names a ReportSpec.
			String uuid = stream.getStr("uuid", null);
			if (uuid != null) {
				PelnoviaSyncableItem item = book.getItemForID(uuid);
				if (item != null && item instanceof ReportSpec) {
					result = new GraphNode(mdGui, (ReportSpec)item);
				}
			}
			if (result == null) {
				// The rptId value only gates the fallback; findOrMakeReportInfo is given the name,
				// URL and memorized flag, not rptId.
				String className = stream.getStr("rptId", "");
				if (className != null && className.length() > 0) {
					String uri = stream.getStr("rptURL", "");
					String name = stream.getStr("rptName", "");
					boolean isMemorized = stream.getBoolean("memorized", false);
					ReportSpec info = GraphReportGenerator.findOrMakeReportInfo(book, name, uri, isMemorized);
					if (info !=	null) {
						result = new GraphNode(mdGui, info);
					}
				}
			}
		} else if (SideBarNodeType.REPORT.equals(nodeType)) {
			String uuid = stream.getStr("uuid", null);
			if (uuid != null) {
				PelnoviaSyncableItem item = book.getItemForID(uuid);
				if (item != null && item instanceof ReportSpec) {
					result = new ReportNode(mdGui, (ReportSpec)item);
				}
			}
			if (result == null) {
				String className = stream.getStr("rptId", "");
				if (className != null && className.length() > 0) {
					String uri = stream.getStr("rptURL", "");
					String name = stream.getStr("rptName", "");
					boolean isMemorized = stream.getBoolean("memorized", false);
					ReportSpec info = GraphReportGenerator.findOrMakeReportInfo(book, name, uri, isMemorized);
					if (info !=	null) {
						result = new ReportNode(mdGui, info);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Update <code>HeaderNode</code> objects with saved values.
	 */
	static private void loadHeadersFromSettings(AccountBook book, PelnoviaGUI mdGui, DefaultTreeModel treeModel) {		
		// Book local storage wins; the root account's parameter is the default when no local value
		// exists.
		String headerSettings = book.getLocalStorage().getString(
				"gui.sourceList_headers",
				book.getRootAccount().getParameter("gui.sourceList_headers"));
		
		String[] headerData = new String[0];
		if (headerSettings != null && headerSettings.length() > 0) {
			StreamTable headerSettingsTable = new StreamTable();
			try {
				headerSettingsTable.readFrom(headerSettings);
			} catch (StringEncodingException ignore) {
				ignore.printStackTrace();
			}
			// getStrList may return null here, so an empty list is kept for
			// updateHeaderExpandedSetting to loop over.
			headerData = headerSettingsTable.getStrList("heads");
			if (headerData == null) {
				headerData = new String[0];
			}
		}
		
		HeaderNode root = (HeaderNode)treeModel.getRoot();
		Enumeration childEnum = root.children();
		while (childEnum.hasMoreElements()) {
			Object childObj = childEnum.nextElement();
			if (childObj instanceof HeaderNode) {
				HeaderNode headerNode = (HeaderNode)childObj;
				updateHeaderExpandedSetting(headerData, headerNode);
			}
		}
	}
	
	static private void updateHeaderExpandedSetting(String[] headerData, HeaderNode headerNode) {
		for (String headerSetting : headerData) {
			StreamTable settings = new StreamTable();
			try {
				settings.readFrom(headerSetting);
			} catch (StringEncodingException ignore) {
				ignore.printStackTrace();
			}
			String typeString = (String)settings.get("hdrType");
			SideBarNodeType type = SideBarNodeType.fromString(typeString);
			// Integer.MIN_VALUE marks a missing subType, so entries without one are skipped while
			// negative subtypes such as -1 still match.
			int marker = Integer.MIN_VALUE;
			int subType = settings.getInt("subType", marker);
			boolean expanded = settings.getBoolean("expand", true);
			if (type != null && subType != marker) {
				if (headerNode.hasTypes(type, subType)) {
					headerNode.setExpanded(expanded);
					// The first matching entry wins; later duplicates for the same header are
					// ignored.
					break;
				}
			}
		}
	}
	
	static private void loadAllGraphs(AccountBook book, PelnoviaGUI mdGUI, List<SBTreeNode> nodeList) {
		ReportSpecManager manager = book.getMemorizedItems();
		List<ReportSpec> graphs = manager.getAllGraphs();
		for (ReportSpec graph : graphs) {
			// Non-memorized specs get their display name from resources each time the list is
			// built, which changes the spec itself.
			if (!graph.isMemorized()) {
				graph.setName(mdGUI.getResources().getString(graph));
			}
			Misc.addNoDuplicates(nodeList, new GraphNode(mdGUI, graph));
		}
	}
	
	static private void loadAllReports(AccountBook book, PelnoviaGUI mdGUI, List<SBTreeNode> nodeList) {
		ReportSpecManager manager = book.getMemorizedItems();
		List<ReportSpec> reports = manager.getAllReports();
		for (ReportSpec report : reports) {
			if (!report.isMemorized()) {
				report.setName(mdGUI.getResources().getString(report));
			}
			Misc.addNoDuplicates(nodeList, new ReportNode(mdGUI, report));
		}
	}
	
	static private String saveHeadersToSettings(TreeModel model) {
		HeaderNode root = (HeaderNode)model.getRoot();
		List<String> headerSettings = new ArrayList<String>();
		Enumeration childEnum = root.children();
		while (childEnum.hasMoreElements()) {
			Object childObj = childEnum.nextElement();
			if (childObj instanceof HeaderNode) {
				HeaderNode header = (HeaderNode)childObj;
				headerSettings.add(header.getSettings());
			} // End is HeaderNode
		} // End of while for children
		StreamTable settings = new StreamTable();
		settings.setField("heads", headerSettings.toArray(new String[headerSettings.size()]));
		return settings.writeToString();
	}
	
	static private String saveNodesToSettings(List<SBTreeNode> nodeList) {
		List<String> nodeSettings = new ArrayList<String>();
		for (SBTreeNode node : nodeList) {
			nodeSettings.add(node.getSettings());
		}
		StreamTable settings = new StreamTable();
		settings.setField("nodes", nodeSettings.toArray(new String[nodeSettings.size()]));
		return settings.writeToString();
	}
	
	static private HeaderNode getParentNode(HeaderNode root, SBTreeNode leaf) {
		// Header nodes and header-type children sit directly under the root.
		if (leaf instanceof HeaderNode) {
			return root;
		}
		SideBarNodeType leafType = leaf.getChildType();
		int leafSubType = leaf.getChildSubType();
		if (leafType == SideBarNodeType.HEADER) {
			return root;
		}
		for (int childIndex = 0; childIndex < root.getChildCount(); childIndex++) {
			TreeNode child = root.getChildAt(childIndex);
			if (child instanceof HeaderNode) {
				HeaderNode header = (HeaderNode)child;
				boolean subTypeEqual;
				// All negative subtypes count as one "no subtype" group, so -1 and -2 share a
				// header.
				if (leafSubType < 0) {
					subTypeEqual = header.getChildSubType() < 0;
				} else {
					subTypeEqual = header.getChildSubType() == leafSubType;
				}
				if (header.getChildType().equals(leafType) && subTypeEqual) {
					// The leaf is linked to an existing header only; a new header created below is
					// returned without calling setHeader.
					leaf.setHeader(header);
					return header;
				}
			}
		}
		// A header is created the first time a type and subtype pair is seen and appended at the
		// end of the root's children.
		HeaderNode newHeader = new HeaderNode(root.mdGUI, leafType, leafSubType);
		root.add(newHeader);
		return newHeader;
	}
	
	static private int scoreForChildType(SideBarNodeType nodeType) {
		switch (nodeType) {
			case ACCOUNT: return 2;
			case INCOME: return 3;
			case EXPENSE: return 4;
			case HOME_PAGE: return 5;
			case BUDGET: return 6;
			case REPGRAPH: return 7;
			// Reports score 9 and graphs 8, so graphs sort before reports.
			case REPORT: return 9;
			case GRAPH: return 8;
			case ROOT: return 0;
			case HEADER: return 1;
			case REMINDERS: return 10;
			// Unlisted types, such as CATEGORY, sort after everything else.
			default: return 20;
		}
	}
	
	static private class NodeComparator implements Comparator<SBTreeNode> {

		public NodeComparator() { }

		@Override
		public int compare(SBTreeNode left, SBTreeNode right) {
			int scoreDiff;
			
			HeaderNode leftParent = left.getParent();
			HeaderNode rightParent = right.getParent();
			// Scores by node type are used when either node has no header yet or sits under the
			// combined report and graph header; otherwise the headers' own order decides.
			if (leftParent == null ||
					SideBarNodeType.REPGRAPH.equals(leftParent.getHeaderKey()) ||
					rightParent == null ||
					SideBarNodeType.REPGRAPH.equals(rightParent.getHeaderKey())) {
				scoreDiff = scoreForChildType(left.getChildType()) -
					scoreForChildType(right.getChildType());
			} else {
				scoreDiff = leftParent.compareTo(rightParent);
			}
			if (scoreDiff != 0)
				return scoreDiff;
			
			// Subtype difference by subtraction; subtypes are small codes, so overflow is not
			// expected.
			scoreDiff = left.getChildSubType() - right.getChildSubType();
			if (scoreDiff != 0)
				return scoreDiff;
			
			// Ties fall through to the node's own comparison, which sets the order within one
			// header.
			return left.compareNode(right);
		}
	}

}
