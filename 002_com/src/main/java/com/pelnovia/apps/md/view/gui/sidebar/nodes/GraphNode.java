/*
 * Side bar entry for a graph or report spec. Every graph node sits under a REPGRAPH header, with
 * memorized and plain specs kept under separate headers through subtypes -4 and -3. The report
 * generator is created on first use and cached; it is needed only when the spec has no name of its
 * own. Memorized specs are identified by UUID, others by URL and display text, and getSettings
 * records the identifiers together with the name without its suffix.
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
 * Node containing all of the information needed to create a side bar entry for a graph/report.
 */
public class GraphNode extends SBTreeNode {

  private ReportSpec             info            = null;
  /**
   * Built once from the localized "Memorized" string, for example " (Memorized)" when that
   * resource reads "Memorized".
   */
  private String                 _memorizedSuffix = "";
  private GraphReportGenerator   generator       = null;


  public GraphNode(PelnoviaGUI mdGUI, ReportSpec spec)
  {
    super(mdGUI, SBTreeNode.getURIForReport(spec));
    info = spec;
    _memorizedSuffix = String.format(" (%s)", mdGUI.getStr("Memorized"));
    setIndentDepth(1);
  }


  public GraphReportGenerator getGenerator() {
    // The first call creates the generator and later calls reuse it.
    if (generator != null) {
      return generator;
    }
    generator = GraphReportGenerator.getGenerator(info, mdGUI);
    return generator;
  }


  public ReportSpec getInfo() { return info; }


  public String getText() {
    String name = info.getName();
    if (name == null) {
      // A spec with no name falls back to its generator's name.
      name = getGenerator().getName();
    }
    return (info.isMemorized()) ? name + _memorizedSuffix : name;
  }


  public void nodeWasSelected(SideBarComponent component, boolean newWindow) {
    if (newWindow) {
      component.getGUI().showReport(info);
    }
    else {
      component.getMainPanel().showEmbeddedReport(info);
    }
  }


  public boolean isMemorized() {
    return info.isMemorized();
  }


  public String getToolTipText() {
    String tipText = super.getToolTipText();
    // Add in the memorized text, if necessary
    if (info.isMemorized() && !tipText.endsWith(_memorizedSuffix)) {
      tipText += _memorizedSuffix;
    }
    return tipText;
  }


  public String getIconPath() {
    return "/com/pelnovia/apps/md/view/gui/glyphs/glyph_graphs.png";
  }


  public Color getIconTint() {
    return MDImages.GRAPH_ICON_TINT;
  }


  public SideBarNodeType getChildType() {
    return SideBarNodeType.REPGRAPH;
  }


  public int getChildSubType() {
    // Because HeaderNode equality includes the subtype, -4 and -3 put memorized and plain specs
    // under different headers.
    return (info.isMemorized()) ? -4 : -3;
  }


  public String getSettings() {
    StreamTable stream = new StreamTable();
    if (info.isMemorized()) {
      // Only memorized specs have their UUID stored.
      stream.put("uuid", info.getUUID());
    }
    stream.put("NodeType", SideBarNodeType.GRAPH);
    stream.put("rptId", info.getReportGenerator().getLongID());
    stream.put("rptURL", getURL());
    // The name is saved with the memorized suffix stripped, so the suffix is not stored as part of
    // it.
    stream.put("rptName", GraphReportUtil.getStrippedMemorizedName(mdGUI, getText()));
    stream.put("memorized", info.isMemorized());
    return stream.writeToString();
  }


  public int hashCode() {
    // Memorized nodes hash on the UUID alone; others combine the URL, text and generator id with
    // the 19/37 scheme.
    if (info.isMemorized()) {
      return info.getUUID().hashCode();
    }
    int hash = 19;
    hash = 37 * hash + getURL().hashCode();
    hash = 37 * hash + getText().hashCode();
    hash = 37 * hash + info.getReportGenerator().getLongID().hashCode();
    return hash;
  }


  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof GraphNode)) {
      return false;
    }
    GraphNode other = (GraphNode)obj;
    // A memorized node equals only another memorized node with the same UUID.
    if (info.isMemorized()) {
      return other.isMemorized() && info.getUUID().equals(other.getInfo().getUUID());
    }
    return (getURL().equals(other.getURL()) &&
            getText().equals(other.getText()));
  }

}
