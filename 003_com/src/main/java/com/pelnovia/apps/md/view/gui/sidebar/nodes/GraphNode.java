/*
 * Shows one graph report in the sidebar, either memorized with a UUID or unmemorized, and opens it
 * embedded or in a new window. The label comes from the report spec's name, or from a lazily
 * created report generator when that name is null. Memorized graphs get a localized suffix
 * appended. Identity depends on the memorized state: memorized graphs compare and hash by UUID,
 * the others by URL and text. getSettings writes whichever identity applies.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.zaltaria.pelnovia.model.ReportSpec;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.util.StreamTable;

import java.awt.Color;

/**
 * A concrete implementation of SBTreeNode.  Implements a node
 * in the sidebar that holds a graph report.
 * 
 * Graph nodes can be memorized or un-memorized.
 */
public class GraphNode extends SBTreeNode {

  private ReportSpec info = null;
  /**
   * Built once from the localized "Memorized" string, wrapped in a leading space and parentheses.
   * getText and getToolTipText both reuse it, so they append identical text.
   */
  private String _memorizedSuffix = "";
  /**
   * Created by the first getGenerator call and reused after that.
   */
  private GraphReportGenerator generator = null;
  
  public GraphNode(final PelnoviaGUI mdGUI, final ReportSpec info) {
    super(mdGUI, SBTreeNode.getURIForReport(info));
    this.info = info;
    _memorizedSuffix = String.format(" (%s)", mdGUI.getStr("Memorized"));
    setIndentDepth(1);
  }

  public GraphReportGenerator getGenerator() {
    if (generator != null)
      return generator;
    generator = GraphReportGenerator.getGenerator(info, mdGUI);
    return generator;
  }
  
  public ReportSpec getInfo() {
    return info;
  }
  
  @Override
  public String getText() {
    String name = info.getName();
    // A null spec name falls back to the generator's name, which creates the generator if it does
    // not exist yet.
    if (name == null)
      name = getGenerator().getName();
    if (info.isMemorized())
      return name + _memorizedSuffix;
    return name; 
  }

  @Override
  public void nodeWasSelected(final SideBarComponent sidebar, final boolean inNewWindow) {
    if (inNewWindow)        
      sidebar.getGUI().showReport(info);
    else
      sidebar.getMainPanel().showEmbeddedReport(info);
  }
  
  public boolean isMemorized() {
    return info.isMemorized();
  }
  
  @Override
  public String getToolTipText() {
    String tipText = super.getToolTipText();
    if (info.isMemorized()) {
      // The endsWith check keeps the suffix from appearing twice when the inherited tooltip
      // already ends with it.
      if (!tipText.endsWith(_memorizedSuffix))
        tipText = tipText + _memorizedSuffix;
    }
    return tipText;
  }

  @Override
  public String getIconPath() {
    return "/com/pelnovia/apps/md/view/gui/glyphs/glyph_graphs.png";
  }

  @Override
  public Color getIconTint() {
    return mdGUI.getColors().graphIconTint;
  }

  @Override
  public SideBarNodeType getChildType() {
    return SideBarNodeType.REPGRAPH;
  }
  
  @Override
  public int getChildSubType() {
    // memorized graphs
    if (info.isMemorized())
      return -4;
    // unmemorized graphs
    return -3;
  }
  
  @Override
  public String getSettings() {
    final StreamTable stream = new StreamTable();
    // Only memorized graphs have a UUID to store. Unmemorized ones are described by generator ID,
    // URL and name alone.
    if (info.isMemorized())
      stream.put("uuid", info.getUUID());
    stream.put("NodeType", SideBarNodeType.GRAPH);
    stream.put("rptId", info.getReportGenerator().getLongID());
    stream.put("rptURL", getURL());
    stream.put("rptName", GraphReportUtil.getStrippedMemorizedName(mdGUI, getText()));
    stream.put("memorized", info.isMemorized());
    return stream.writeToString();
  }
  
  @Override
  public int hashCode() {
    int hash = 19;
    // Memorized graphs hash only by UUID, matching equals. Unmemorized ones combine URL, text and
    // generator ID using the 19/37 multiply-and-add scheme.
    if (info.isMemorized())
      return (37 * hash) + info.getUUID().hashCode();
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
    if (!(obj instanceof GraphNode)) {
     return false;
    }
    GraphNode other = (GraphNode)obj;
    // Memorized graphs are matched by UUID and unmemorized ones by URL plus text. hashCode uses
    // the UUID for memorized graphs and URL, text and generator ID for unmemorized ones.
    if (info.isMemorized()) {
      return (other.isMemorized() && 
          info.getUUID().equals(other.getInfo().getUUID()));
    }
    else {
      return (getURL().equals(other.getURL()) &&
          getText().equals(other.getText()));
    }   
  }
  
}
