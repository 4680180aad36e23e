package com.pelnovia.apps.md.view.gui.sidebar.nodes;

/**
 * Holds only the string keys shared by the sidebar nodes when they write their settings into a
 * StreamTable. Changing a value breaks reading of settings already stored under the old key, so
 * treat these as a persisted format.
 */
public final class N12ESideBarNodes {
    /**
     * Key used in the source list to identify what type of node it is
     * 
     */
    static final String NODE_TYPE_KEY = "NodeType";
    /**
     * Key used in the source list to indicate what account type this header
     * node refers to.
     */
    static final String ACCOUNT_TYPE_KEY = "acctType";
    /**
     * Key used in the source list to indicate what account ID this account node
     * refers to.
     */
    static final String ACCOUNT_ID_KEY = "acctId";
    /**
     * Key used in the source list to indicate the budget ID this budget node
     * refers to.
     */
    static final String BUDGET_ID_KEY = "bdgtId";
    /**
     * Key used in the source list to indicate what report ID this repgraph node
     * refers to.
     */
    static final String REPGRAPH_ID_KEY = "rptId";
    /**
     * Key used in the source list to indicate what report URL this repgraph
     * node refers to.
     */
    static final String REPGRAPH_URL_KEY = "rptURL";
    /**
     * Key used in the source list to indicate what report name this repgraph
     * node refers to.
     */
    static final String REPGRAPH_NAME_KEY = "rptName";
    /**
     * Key used in the source list to indicate whether this repgraph node refers
     * to a memorized report.
     */
    static final String REPGRAPH_MEMORIZED_KEY = "memorized";
    /**
     * Key used in the source list to indicate what type of header node this is.
     */
    static final String HEADER_TYPE_KEY = "hdrType";
    /**
     * Key used in the source list to indicate what sub-type of header node this
     * is.
     */
    static final String HEADER_SUBTYPE_KEY = "subType";
    /**
     * Key used in the source list to indicate whether this header node is
     * expanded on load.
     */
    static final String HEADER_EXPANDED_KEY = "expand";
    /**
     * Key used in the source list to hold a list of all the section headers.
     */
    static final String HEADERS_KEY = "heads";
    /**
     * Key used in the source list to hold the list of child items associated
     * with a particular node.
     */
    static final String NODES_KEY = "nodes";
    /**
     * Key used in Settings to store details on nodes that have been removed by the user.
     */
    static final String REMOVED_NODES_SETTINGS_KEY = "gui.sourceList_remnodes";
    /**
     * Key used in Settings to store details on nodes that have been added by the user.
     */
    static final String ADDED_NODES_SETTINGS_KEY = "gui.sourceList_addnodes";
    /**
     * Key used in Settings to store details on the header nodes.
     */
    static final String HEADER_SETTINGS_KEY = "gui.sourceList_headers";
    
    /**
     * Private so the class stays a holder of constants and is never instantiated.
     */
    private N12ESideBarNodes() {
        // no instantiation allowed
    }

}
