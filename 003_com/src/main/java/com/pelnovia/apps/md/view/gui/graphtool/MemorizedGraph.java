/*
 * Shows the book's memorized graphs in a Swing list and lets the user remove, rename or edit the
 * selected one. generate rebuilds the selected graph by obtaining a generator for its ReportSpec
 * and returning the result of buildIt. The list model is refilled from the book every time the
 * panel is requested and after each remove or rename. The selection in listGraph is the state that
 * every action reads.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.reporttool.BuildOneReportWindow;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.awt.GridC;

import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MemorizedGraph extends GraphGenerator {

  private JList<ReportSpec> listGraph = new JList<ReportSpec>();
  private DefaultListModel<ReportSpec> lmGraph = new DefaultListModel<ReportSpec>();
  private JButton removeButton;
  private JButton editButton;
  private JButton renameButton;
  
  /**
   * Only the GUI and book are set here; the panel and buttons are created lazily by
   * getConfigPanel.
   */
  public MemorizedGraph(PelnoviaGUI mdGUI, AccountBook book) {
    this.setGUI(mdGUI);
    this.book = book;
  }

  public String getName() {
    return mdGUI.getStr("memorized_graphs");
  }

  /**
   * The model is cleared before refilling so that repeated loads do not duplicate entries.
   */
  private void loadGraphs() {
    lmGraph.removeAllElements();
    for (ReportSpec info: book.getMemorizedItems().getMemorizedGraphs()) {
      lmGraph.addElement(info);
    }
    listGraph.setModel(lmGraph);
  }
  
  
  /**
   * The list is reloaded even when the cached panel is returned, so graphs memorized since the
   * last call appear.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    listGraph.setModel(lmGraph);
    loadGraphs();
    
    if (!reset && configPanel != null) {
      return configPanel;
    }

    setupConfigPanel(reset);

    removeButton = new JButton(new MDAction(mdGUI, "remove") {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The question is asked before the selection is checked; if the user agrees but nothing is
        // selected, nothing is deleted.
        if (!mdGUI.askQuestion(mdGUI.getStr("delete_mem_report_q"))) {
          return;
        }
        ReportSpec info = listGraph.getSelectedValue();
        if (info == null) {
          return;
        }
        info.deleteItem();
        loadGraphs();
      }
    });
    editButton = new JButton(new MDAction(mdGUI, "edit") {
      @Override
      public void actionPerformed(ActionEvent e) {
        editGraph();
      }
    });
    renameButton = new JButton(new MDAction(mdGUI, "rename...") {
      @Override
      public void actionPerformed(ActionEvent e) {
        editGraphName();
      }
    });
    
    // The list spans four rows in column 0, and the three buttons plus a strut fill rows 0 to 3 of
    // column 1.
    configPanel.add(new JScrollPane(listGraph),
      GridC.getc(0, 0).wxy(1f, 1f).fillboth().insets(10, 10, 10, 10).rowspan(4));
    configPanel.add(editButton, GridC.getc(1, 0).fillx().insets(10, 0, 0, 10));
    configPanel.add(renameButton, GridC.getc(1, 1).fillx().insets(10, 0, 0, 10));
    configPanel.add(removeButton, GridC.getc(1, 2).fillx().insets(10, 0, 0, 10));
    configPanel.add(Box.createVerticalStrut(10), GridC.getc(1, 3).wy(1f));
    
    return configPanel;
  }

  
  /**
   * The settings argument is not read; this only makes sure the panel exists.
   */
  public void setParameters(SyncRecord settings) {
    // Show the options for editing the existing selection...
    getConfigPanel();
  }
  
  public void editGraphName() {
    ReportSpec graphInfo = listGraph.getSelectedValue();
    if (graphInfo == null) { return; }
    // The dialog shows and pre-fills the stripped form of the stored name; blank or unchanged
    // input leaves the spec untouched.
    String oldName = GraphReportUtil.getStrippedMemorizedName(mdGUI, graphInfo.getName());
    String newName = JOptionPane.showInputDialog(mdGUI.getStr(
        "enter_graph_name")+":\n\n  "+oldName+"\n", oldName);
    if (StringUtils.isBlank(newName)) {
      return;
    }
    if (newName.equals(oldName)) {
      return;
    }
    // The rename is synced and the list reloaded, and the model then holds new entries, so the
    // selection is restored by finding the entry equal to the renamed spec.
    graphInfo.setName(newName);
    graphInfo.syncItem();
    loadGraphs();
    for (Object updatedInfo : lmGraph.toArray()) {
      if (updatedInfo.equals(graphInfo)) {
        // update the selection accordingly
        listGraph.setSelectedValue(updatedInfo, false);
        break;
      }
    }
  }

  public String getSelectedItemName() {
    ReportSpec info = listGraph.getSelectedValue();
    if (info == null) {
      return null;
    }
    return info.getName();
  }

  /**
   * With no selection, no generator is obtained and no window opens.
   */
  public void editGraph() {
    ReportSpec reportInfo = listGraph.getSelectedValue();
    GraphReportGenerator graphGen = getSelectedGraphGenerator(reportInfo);
    if (graphGen == null) { return; }

    BuildOneReportWindow win = new BuildOneReportWindow(mdGUI, null, graphGen, null);
    win.setVisible(true);
  }

  private GraphReportGenerator getSelectedGraphGenerator(ReportSpec info) {
    if (info == null) {
      return null;
    }
    return GraphReportGenerator.getGenerator(info, mdGUI);
  }

  /**
   * Returns null when nothing is selected; otherwise a generator for the selected spec builds the
   * graph and its result is returned.
   */
  public Object generate() {
    loadSettingsFromPreferences();
    ReportSpec info = listGraph.getSelectedValue();
    if (info == null) {
      return null;
    }
    
    GraphReportGenerator gen = getGenerator(info, mdGUI);
    return gen.buildIt();
  }
}
