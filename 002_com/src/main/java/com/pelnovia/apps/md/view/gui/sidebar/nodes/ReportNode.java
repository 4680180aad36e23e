/*
 * Sidebar leaf for a saved or memorized report or graph, wrapping a ReportSpec whose generator
 * long ID and parameters form the node URL at construction. The display text is the spec name, or
 * the generator name when that is null, plus a localized memorized suffix for memorized specs;
 * tooltip, settings and identity all build on it. Memorized nodes are identified by UUID, others
 * by URL and text, and selection opens the report in a new window or embedded in the main panel.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.zaltaria.pelnovia.model.ReportSpec;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.util.StreamTable;

import java.awt.Color;

/**
 * A source list node that represents a Report or Graph, whether saved
 * or memorized
 */
public class ReportNode extends SBTreeNode {

    private ReportSpec info = null;
    private GraphReportGenerator generator = null;
    private String _memorizedSuffix = "";

    public ReportNode(PelnoviaGUI mdGUI, ReportSpec info) {
        super(mdGUI, getURIForReport(info));
        this.info = info;
        // Built once from the localized Memorized string, for example a lookup returning Memorized
        // gives " (Memorized)", and reused by getText and getToolTipText.
        _memorizedSuffix =  String.format(" (%s)", mdGUI.getStr("Memorized"));
        setIndentDepth(1);
    }

    public ReportSpec getInfo() {
        return info;
    }

    public GraphReportGenerator getGenerator() {
        // The generator is created on first use and cached, so later calls return the same
        // instance.
        if (generator != null) {
            return generator;
        }
        return generator = GraphReportGenerator.getGenerator(info, mdGUI);
    }

    @Override
    public String getText() {
        String name = info.getName();
        // An unnamed spec borrows the generator name, which also creates the generator on the
        // first such call.
        if (name == null) {
            name = getGenerator().getName();
        }
        if (info.isMemorized()) {
            return name + _memorizedSuffix;
        }
        return name;
    }

    @Override
    public void nodeWasSelected(SideBarComponent sidebar, boolean inNewWindow) {
        if (inNewWindow) {
            sidebar.getGUI().showReport(info);
        } else {
            sidebar.getMainPanel().showEmbeddedReport(info);
        }
    }

    public boolean isMemorized() {
        return info.isMemorized();
    }

    @Override
    public String getToolTipText() {
        String tipText = super.getToolTipText();
        // The base tooltip is getText, which already carries the suffix for memorized specs; the
        // endsWith check keeps it from being appended twice.
        if (info.isMemorized() && !tipText.endsWith(_memorizedSuffix)) {
            tipText += _memorizedSuffix;
        }
        return tipText;
    }

    @Override
    public String getIconPath() {
        return "/com/pelnovia/apps/md/view/gui/glyphs/glyph_reports.png";
    }

    public Color getIconTint() {
        return MDImages.REPORT_ICON_TINT;
    }

    @Override
    public SideBarNodeType getChildType() {
        return SideBarNodeType.REPGRAPH;
    }

    @Override
    public int getChildSubType() {
        if (info.isMemorized()) {
            // -2 marks memorized reports and -1 all others.
            return -2;
        }
        return -1;
    }

    @Override
    public String getSettings() {
        StreamTable stream = new StreamTable();
        // The UUID is stored only for memorized specs, matching how equals identifies them.
        if (info.isMemorized()) {
            stream.put("uuid", info.getUUID());
        }
        stream.put(N12ESideBarNodes.NODE_TYPE_KEY, SideBarNodeType.REPORT);
        stream.put(N12ESideBarNodes.REPGRAPH_ID_KEY, info.getReportGenerator().getLongID());
        stream.put(N12ESideBarNodes.REPGRAPH_URL_KEY, getURL());
        // The display text may end with the memorized suffix, so it goes through
        // getStrippedMemorizedName before being saved as the name.
        stream.put(N12ESideBarNodes.REPGRAPH_NAME_KEY, GraphReportUtil.getStrippedMemorizedName(mdGUI, getText()));
        stream.put(N12ESideBarNodes.REPGRAPH_MEMORIZED_KEY, info.isMemorized());
        return stream.writeToString();
    }

    /**
     * Memorized reports hash by UUID alone, matching equals. Others mix URL, text and generator ID.
     */
    @Override
    public int hashCode() {
        if (info.isMemorized()) {
            return info.getUUID().hashCode();
        }
        int hash = 19;
        hash = (37 * hash) + getURL().hashCode();
        hash = (37 * hash) + getText().hashCode();
        hash = (37 * hash) + info.getReportGenerator().getLongID().hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ReportNode)) {
            return false;
        }
        ReportNode other = (ReportNode) obj;
        // memorized reports are identified by their UUID
        if (info.isMemorized()) {
            return other.isMemorized() && info.getUUID().equals(other.getInfo().getUUID());
        }
        // Non-memorized nodes match on URL, which already embeds the generator long ID, plus
        // display text.
        return getURL().equals(other.getURL()) && getText().equals(other.getText());
    }

}
