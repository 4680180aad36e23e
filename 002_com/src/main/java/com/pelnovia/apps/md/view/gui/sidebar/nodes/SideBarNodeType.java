package com.pelnovia.apps.md.view.gui.sidebar.nodes;

/**
 * Enumeration of different types of nodes within the side bar jtree.
 *
 */
public enum SideBarNodeType {

	/** The root node. **/
	ROOT,
	/** Header items. **/
	HEADER,
	/** Account nodes in the jtree. **/
	ACCOUNT,
	/** category nodes. **/
	CATEGORY,
	/** income category nodes. **/
	INCOME,
	/** expense category nodes. **/
	EXPENSE,
	/** home page node. **/
	HOME_PAGE,
	/** budget nodes. **/
	BUDGET,
	/** combined report and graph nodes. **/
	REPGRAPH,
	/** report nodes. **/
	REPORT,
	/** graph nodes. **/
	GRAPH,
	/** The reminders tree node. **/
	REMINDERS;
	
	/**
	 * Null or any unknown name yields null.
	 */
	public static SideBarNodeType fromString(String type) {
		if (ACCOUNT.name().equals(type)) {
			return ACCOUNT;
		}
		if (CATEGORY.name().equals(type)) {
			return CATEGORY;
		}
		if (INCOME.name().equals(type)) {
			return INCOME;
		}
		if (EXPENSE.name().equals(type)) {
			return EXPENSE;
		}
		if (BUDGET.name().equals(type)) {
			return BUDGET;
		}
		if (REPORT.name().equals(type)) {
			return REPORT;
		}
		if (GRAPH.name().equals(type)) {
			return GRAPH;
		}
		// Names must match exactly, with case; unlike valueOf, no exception is thrown.
		if (REPGRAPH.name().equals(type)) {
			return REPGRAPH;
		}
		if (HOME_PAGE.name().equals(type)) {
			return HOME_PAGE;
		}
		if (HEADER.name().equals(type)) {
			return HEADER;
		}
		if (ROOT.name().equals(type)) {
			return ROOT;
		}
		if (REMINDERS.name().equals(type)) {
			return REMINDERS;
		}
		return null;
	}	
}
