/*
 * Abstract base for sidebar entries, adapting them to Swing's TreeNode as childless leaves whose
 * parent is the HeaderNode given through setHeader. Subclasses supply the text, icon path,
 * selection action, child type and sub-type, and a settings string, while tooltip, sort key and
 * toString default to the text. The URL is fixed at construction, and getURIForReport builds it
 * for report nodes.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.zaltaria.pelnovia.model.ReportSpec;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;

import java.awt.Color;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * Base class for all the source list nodes
 */
public abstract class SBTreeNode implements TreeNode {

    protected final PelnoviaGUI mdGUI;
    private final String _uri;
    private HeaderNode _header = null;
    private int indentDepth = 0;

    public SBTreeNode(PelnoviaGUI mdGUI, String uri) {
        this.mdGUI = mdGUI;
        this._uri = uri;
    }

    public void setIndentDepth(int newIndentDepth) {
        indentDepth = newIndentDepth;
    }

    public int getIndentDepth() {
        return indentDepth;
    }

    public void setHeader(HeaderNode header) {
        this._header = header;
    }

    @Override
    public HeaderNode getParent() {
        return _header;
    }

    public abstract void nodeWasSelected(SideBarComponent sidebar, boolean inNewWindow);

    public abstract SideBarNodeType getChildType();

    public abstract int getChildSubType();

    public abstract String getSettings();

    public String getToolTipText() {
        return getText();
    }

    public abstract String getText();

    public String getSortKey() {
        return getText();
    }

    /**
     * Plain String.compareTo on sort keys, so ordering is case-sensitive: "Zeta" sorts before
     * "alpha" because 'Z' (90) is below 'a' (97).
     */
    public int compareNode(SBTreeNode other) {
        return getSortKey().compareTo(other.getSortKey());
    }

    public String getURL() {
        return _uri;
    }

    public abstract String getIconPath();

    /**
     * The default tint is the GUI's default text foreground colour; subclasses override it with
     * their own tint.
     */
    public Color getIconTint() {
        return mdGUI.getColors().defaultTextForeground;
    }

    /**
     * Empty hook; like getDot and getRightHandText returning null, it lets subclasses add refresh
     * behaviour, a status dot or right-hand text.
     */
    public void update(PelnoviaGUI mdGui) {

    }

    public Icon getDot(boolean isSelected) {
        return null;
    }

    public String getDotToolTipText() {
        return getText();
    }

    public String getRightHandText() {
        return null;
    }

    public void cleanUp() {	}

    @Override
    public String toString() {
        return getText();
    }

    /**
     * Leaf behaviour: no children, index -1 for any node, and children are not allowed.
     */
    @Override
    public TreeNode getChildAt(int childIndex) { return null; }

    @Override
    public int getChildCount() { return 0; }

    @Override
    public int getIndex(TreeNode node) { return -1; }

    @Override
    public boolean getAllowsChildren() { return false; }

    @Override
    public boolean isLeaf() { return true; }

    @SuppressWarnings("rawtypes")
    @Override
    public Enumeration children() { return null; }

    /**
     * The prefix depends on the report type, for example "showgraph:" plus the generator's long ID
     * for a graph. Other types get no prefix and only the ID. The report parameters are passed on
     * to the Pelnovia URL as well.
     */
    public static String getURIForReport(ReportSpec info) {
        StringBuilder sb = new StringBuilder();
        switch (info.getReportGenerator().getReportType()) {
        case TEXT:
            sb.append("showreport:");
            break;
        case GRAPH:
            sb.append("showgraph:");
            break;
        default:
            break;
        }
        sb.append(info.getReportGenerator().getLongID());

        return URLUtil.getPelnoviaURL(sb.toString(), info.getReportParameters());
    }

}
