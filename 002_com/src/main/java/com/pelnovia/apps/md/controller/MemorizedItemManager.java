/*
 * Keeps user-memorized graphs and reports as two StreamTable texts stored in RootAccount
 * parameters, keyed by the name the user gave, with each entry a nested StreamTable holding a
 * "uri" value. Every change follows the same cycle: parse the parameter into a fresh table, change
 * the table, write the whole table back as text, mark the root account modified, then fire a
 * property change through the inherited _eventNotify. Nothing is cached between calls, so each
 * read reparses the current parameter. Graph and report methods mirror each other and differ only
 * in parameter key, event names and the URI marker they parse.
 */
package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.util.BasePropertyChangeReporter;
import com.pelnovia.util.StreamTable;

import java.util.Map;
import java.util.TreeMap;

public class MemorizedItemManager extends BasePropertyChangeReporter {
    /**
     * Separate parameter keys keep the two tables independent, so a graph and a report may share a
     * name.
     */
    private static final String REPORTS_PARAM = "gen.memorized_reports";
    private static final String GRAPHS_PARAM = "gen.memorized_graphs";
    /**
     * Event payloads differ by kind: a name change carries old and new names, a memorize call
     * carries null and the new name, and a removal carries the name and the URI it had.
     */
    public static final String REPORT_NAME_CHANGED = "gen.memorized_reports_nameChange";
    public static final String REPORT_MEMORIZED = "gen.memorized_reports_memorized";
    public static final String REPORT_REMOVED = "gen.memorized_reports_removed";
    public static final String GRAPH_NAME_CHANGED = "gen.memorized_graphs_nameChange";
    public static final String GRAPH_MEMORIZED = "gen.memorized_graphs_memorized";
    public static final String GRAPH_REMOVED = "gen.memorized_graphs_removed";
    
	/**
	 * All reads and writes of both tables go through this account's parameters.
	 */
	private final RootAccount _rootAccount;
	/**
	 * Key inside each item's nested table under which its URI is stored.
	 */
	private static final String URI_PARAM_ID = "uri";

    public MemorizedItemManager(RootAccount rootAccount) {
		_rootAccount = rootAccount;
	}

    /**************************************************************************************************
     * Memorized Graphs
     *************************************************************************************************/
	
    /** Remove a user defined memorized graph settings*/
    public void removeMemorizedGraph(String graphName) {
        StreamTable streamTable = loadMemorizedGraphs();
        // The URI is read before removal so the removed event can report it; for an unknown name
        // it is null and the unchanged table is still written back.
        String graphUri = getURIFromSettings(graphName, streamTable); 
        streamTable.remove(graphName);
        _rootAccount.setParameter(GRAPHS_PARAM, streamTable.toString());
        _rootAccount.accountModified(_rootAccount);
        _eventNotify.firePropertyChange(GRAPH_REMOVED, graphName, graphUri);      
    }
	
	/** Change the name of a user defined memorized graph settings*/
    public void changeMemorizedGraphName(String oldName, String newName) {
        StreamTable streamTable = loadMemorizedGraphs();
        // Reads the value before removing it so the nested settings move to the new name intact,
        // which also keeps the entry when oldName equals newName.
        Object oldVal = streamTable.get(oldName);
        streamTable.remove(oldName);
        streamTable.put(newName, oldVal);
        _rootAccount.setParameter(GRAPHS_PARAM, streamTable.toString());
        _rootAccount.accountModified(_rootAccount);
        _eventNotify.firePropertyChange(GRAPH_NAME_CHANGED, oldName, newName);      
    }
	
    /** Memorize a user defined set of graph settings*/
    public void memorizeGraph(String graphName, String graphURI) {
        StreamTable streamTable = loadMemorizedGraphs();
        // The new entry carries only the uri key, so no other settings are stored with a memorized
        // graph.
        StreamTable graphParam = new StreamTable();
        graphParam.put(URI_PARAM_ID, graphURI);
        streamTable.put(graphName, graphParam);
        _rootAccount.setParameter(GRAPHS_PARAM, streamTable.toString());
        _rootAccount.accountModified(_rootAccount);
        // A null old value marks this event as an addition rather than a rename.
        _eventNotify.firePropertyChange(GRAPH_MEMORIZED, null, graphName);      
    }
	
	/** Get the graph URI for the graph with the given name */
	public String getGraphURI(String graphName) {
	    StreamTable graphsTable = loadMemorizedGraphs();
	    return getURIFromSettings(graphName, graphsTable); 
	}
	
    /** Get the graph URI from the given graph settings */
    public String getGraphURIFromSettings(StreamTable graphSettings) {
        return getURIFromItemSettings(graphSettings);
    }
	
    /**
	 * @return a map of graph name to StreamTables describing the graphs memorized
	 * by the user
	 */
    @SuppressWarnings("unchecked")
	public Map<String, StreamTable> getMemorizedGraphs() {
        // A TreeMap returns the graphs sorted by name.
        Map<String, StreamTable> result = new TreeMap<String, StreamTable>();
        StreamTable graphsTable = loadMemorizedGraphs();
        if (graphsTable.size() > 0) {
            Object graphSettings;
            String[] graphKeys = graphsTable.getKeyArray();
            String userDefinedName;
            for (int index = 0; index < graphKeys.length; index++) {
                userDefinedName = graphKeys[index];
                graphSettings = graphsTable.get(userDefinedName);
                if (graphSettings == null) {
                    continue;
                }
                // Null entries and entries that are not nested tables are left out of the result.
                if (graphSettings instanceof StreamTable) {
                    result.put(userDefinedName, (StreamTable) graphSettings);
                }
            }
        }
        return result;
	}

	/**
	 * parses out the graph class from the given URI
	 */
	@SuppressWarnings("deprecation")
	public String getGraphClassFromUri(String graphUri) {
        // A marker at index 0 counts as absent just like a missing one, and both cases return
        // null.
        int i = graphUri.indexOf("showgraph");
        if (i > 0) {
            // Skips the marker and one separator character, so in "app:showgraph?abc" the index
            // goes from 4 to 14 and "abc" is passed to URLUtil.parseNextItem.
            i += ("showgraph".length() + 1);
            String classPath = URLUtil.parseNextItem(graphUri.substring(i));
            return classPath;
        }
        return null;
    }

	/** Remove a user defined memorized report settings*/
    public void removeMemorizedReport(String reportName) {
        StreamTable streamTable = loadMemorizedReports();
        // Same cycle as removeMemorizedGraph, applied to the reports parameter.
        String reportUri = getURIFromSettings(reportName, streamTable); 
        streamTable.remove(reportName);
        _rootAccount.setParameter(REPORTS_PARAM, streamTable.toString());
        _rootAccount.accountModified(_rootAccount);
        _eventNotify.firePropertyChange(REPORT_REMOVED, reportName, reportUri);      
    }
	
	/** Change the name of a user defined memorized report settings*/
    public void changeMemorizedReportName(String oldName, String newName) {
        StreamTable streamTable = loadMemorizedReports();
        // Reading before removing keeps the report's nested settings under its new name.
        Object oldVal = streamTable.get(oldName);
        streamTable.remove(oldName);
        streamTable.put(newName, oldVal);
        _rootAccount.setParameter(REPORTS_PARAM, streamTable.toString());
        _rootAccount.accountModified(_rootAccount);
        _eventNotify.firePropertyChange(REPORT_NAME_CHANGED, oldName, newName);      
    }
	
    /** Memorize a user defined set of report settings*/
    public void memorizeReport(String reportName, String reportURI) {
        StreamTable streamTable = loadMemorizedReports();
        StreamTable reportParam = new StreamTable();
        // As with graphs, the new report entry stores only its URI.
        reportParam.put(URI_PARAM_ID, reportURI);
        streamTable.put(reportName, reportParam);
        _rootAccount.setParameter(REPORTS_PARAM, streamTable.toString());
        _rootAccount.accountModified(_rootAccount);
        _eventNotify.firePropertyChange(REPORT_MEMORIZED, null, reportName);      
    }
	
	/** Get the report URI for the report with the given name */
	public String getReportURI(String reportName) {
	    StreamTable reportsTable = loadMemorizedReports();
	    return getURIFromSettings(reportName, reportsTable); 
	}
	
    /** Get the report URI from the given report settings */
    public String getReportURIFromSettings(StreamTable reportSettings) {
        return getURIFromItemSettings(reportSettings);
    }
	
    /**
	 * @return a map of report name to StreamTables describing the reports memorized
	 * by the user
	 */
    @SuppressWarnings("unchecked")
	public Map<String, StreamTable> getMemorizedReports() {
        Map<String, StreamTable> result = new TreeMap<String, StreamTable>();
        StreamTable reportsTable = loadMemorizedReports();
        if (reportsTable.size() > 0) {
            Object reportSettings;
            String[] reportKeys = reportsTable.getKeyArray();
            String userDefinedName;
            for (int index = 0; index < reportKeys.length; index++) {
                userDefinedName = reportKeys[index];
                reportSettings = reportsTable.get(userDefinedName);
                if (reportSettings == null) {
                    continue;
                }
                if (reportSettings instanceof StreamTable) {
                    result.put(userDefinedName, (StreamTable) reportSettings);
                }
            }
        }
        return result;
	}

	/**
	 * parses out the report class from the given URI
	 */
	@SuppressWarnings("deprecation")
	public String getReportClassFromUri(String reportUri) {
        int i = reportUri.indexOf("showreport");
        if (i > 0) {
            // The marker "showreport" is ten characters, so the index moves eleven places to the
            // first character after the separator.
            i += ("showreport".length() + 1);
            String classPath = URLUtil.parseNextItem(reportUri.substring(i));
            return classPath;
        }
        return null;
    }

    /** Search through all of the settings to find the URI associated with the key */
    private String getURIFromSettings(String itemName, StreamTable settings) {
        if (settings.size() > 0) {
            StreamTable graphSettings;
            String[] itemKeys = settings.getKeyArray();
            for (int index = 0; index < settings.size(); index++) {
                if (itemKeys[index].equals(itemName)) {
                    graphSettings = (StreamTable) settings.get(itemKeys[index]);
                    return getURIFromItemSettings(graphSettings);
                }
            }
        }
        return null;
    }
	
    /** Search through all of the settings for a specific item to find the URI */
    private String getURIFromItemSettings(StreamTable settings) {
        // Returns whatever is stored under the uri key, cast to String.
        return (String)settings.get(URI_PARAM_ID);
    }

    private StreamTable loadMemorizedGraphs() {
        StreamTable streamTable = new StreamTable();
        // A missing parameter leaves the table empty, so the first memorize call starts a new
        // table.
        String graphSettings = _rootAccount.getParameter(GRAPHS_PARAM);
        try {
            if (graphSettings != null) {
                streamTable.readFrom(graphSettings);
            }

        } catch (Exception error) {
            System.err.println("Error loading memorized graphs:");
            error.printStackTrace();
        }
        return streamTable;
    }

	private StreamTable loadMemorizedReports() {
	    StreamTable streamTable = new StreamTable();
	    // Same loading rules as loadMemorizedGraphs, applied to the reports parameter.
	    String graphSettings = _rootAccount.getParameter(REPORTS_PARAM);
	    try {
	        if (graphSettings != null) {
	            streamTable.readFrom(graphSettings);
	        }

	    } catch (Exception error) {
	        System.err.println("Error loading memorized reports:");
	        error.printStackTrace();
	    }
	    return streamTable;
	}

}
