/*
 * Lists the graph specs memorized in the book and lets the user edit, rename, delete or run the
 * selected one. Every call to getConfigPanel refills the list model from the book. The panel with
 * the list and its three buttons is built only on the first call or when reset is requested. The
 * remove, rename and edit actions, getSelectedItemName and generate all read the list's current
 * selection. generate returns null when nothing is selected, and otherwise returns whatever the
 * generator obtained for the selected spec produces.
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
    private JList listGraph = new JList<>();
    private DefaultListModel<ReportSpec> lmGraph = new DefaultListModel<>();
    private JButton removeButton;
    private JButton editButton;
    private JButton renameButton;

    public MemorizedGraph(PelnoviaGUI mdGUI, AccountBook book) {
        setGUI(mdGUI);
        this.book = book;
    }

    @Override
    public String getName() {
        return mdGUI.getStr("memorized_graphs");
    }

    /**
     * Clears and refills the model from the book's memorized graphs. It runs after each delete and
     * rename, so the list never keeps stale or removed specs.
     */
    private void loadGraphs() {
        lmGraph.removeAllElements();
        for (ReportSpec info : book.getMemorizedItems().getMemorizedGraphs()) {
            lmGraph.addElement(info);
        }
        listGraph.setModel(lmGraph);
    }

    @Override
    protected synchronized JPanel getConfigPanel(boolean reset) {
        listGraph.setModel(lmGraph);
        // The reload happens before the cached-panel check, so even a reused panel shows the
        // book's current specs.
        loadGraphs();
        if (!reset && _configPanel != null) {
            return _configPanel;
        }
        setupConfigPanel(reset);

        removeButton = new JButton(new MDAction(mdGUI, "remove") {
            public void actionPerformed(ActionEvent evt) {
                // The confirmation is asked before the selection is checked. Declining, or having
                // no selection, leaves the book unchanged.
                if (!mdGUI.askQuestion(mdGUI.getStr("delete_mem_report_q"))) return;
                ReportSpec info = (ReportSpec) listGraph.getSelectedValue();
                if (info == null) return;
                info.deleteItem();
                loadGraphs();
            }
        });
        editButton = new JButton(new MDAction(mdGUI, "edit") {
            public void actionPerformed(ActionEvent evt) {
                editGraph();
            }
        });
        renameButton = new JButton(new MDAction(mdGUI, "rename...") {
            public void actionPerformed(ActionEvent evt) {
                editGraphName();
            }
        });
        // The list spans four rows of column 0, and the buttons fill rows 0 to 2 of column 1. The
        // row-3 strut carries all the vertical weight, which keeps the buttons packed at the top.
        _configPanel.add(new JScrollPane(listGraph), GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth().insets(10, 10, 10, 10).rowspan(4));
        _configPanel.add(editButton, GridC.getc(1, 0).fillx().insets(10, 0, 0, 10));
        _configPanel.add(renameButton, GridC.getc(1, 1).fillx().insets(10, 0, 0, 10));
        _configPanel.add(removeButton, GridC.getc(1, 2).fillx().insets(10, 0, 0, 10));
        _configPanel.add(Box.createVerticalStrut(10), GridC.getc(1, 3).wy(1f));
        return _configPanel;
    }

    @Override
    public void setParameters(SyncRecord settings) {
        getConfigPanel();
    }

    public void editGraphName() {
        ReportSpec graphInfo = (ReportSpec) listGraph.getSelectedValue();
        if (graphInfo == null) return;
        // The prompt shows the stripped name and also offers it as the default input.
        String oldName = GraphReportUtil.getStrippedMemorizedName(mdGUI, graphInfo.getName());
        String newName = JOptionPane.showInputDialog(mdGUI.getStr("enter_graph_name") + ":\n\n  " + oldName + "\n", oldName);
        // Blank input and an unchanged name both return without touching the spec.
        if (StringUtils.isBlank(newName)) return;
        if (newName.equals(oldName)) return;

        // syncItem stores the rename. The reload that follows rebuilds the model and drops the
        // selection, so the loop below re-selects the entry equal to the renamed spec.
        graphInfo.setName(newName);
        graphInfo.syncItem();
        loadGraphs();
        for (Object updatedInfo : lmGraph.toArray()) {
            if (updatedInfo.equals(graphInfo)) {
                listGraph.setSelectedValue(updatedInfo, false);
                break;
            }
        }
    }

    public String getSelectedItemName() {
        ReportSpec info = (ReportSpec) listGraph.getSelectedValue();
        if (info == null) return null;
        return info.getName();
    }

    /**
     * Opens a report-building window for the selected spec. Nothing opens when there is no
     * selection or when no generator is found for the spec.
     */
    public void editGraph() {
        ReportSpec reportInfo = (ReportSpec) listGraph.getSelectedValue();
        GraphReportGenerator graphGen = getSelectedGraphGenerator(reportInfo);
        if (graphGen == null) return;
        BuildOneReportWindow win = new BuildOneReportWindow(mdGUI, null, graphGen, null);
        win.setVisible(true);
    }

    private GraphReportGenerator getSelectedGraphGenerator(ReportSpec info) {
        if (info == null) return null;
        return GraphReportGenerator.getGenerator(info, mdGUI);
    }

    @Override
    public Object generate() {
        // Preferences are loaded before the selection is read, so they are applied even when the
        // method then returns null.
        loadSettingsFromPreferences();
        ReportSpec info = (ReportSpec) listGraph.getSelectedValue();
        if (info == null) {
            return null;
        }
        return getGenerator(info, mdGUI).generate();
    }
}
