/*
 * Shows the book's memorized reports and lets the user run, edit, rename or delete one.
 * getConfigPanel reloads the list from the book on every call and builds the panel, with its list
 * and Edit, Rename and Remove buttons, only once unless a reset is asked for. generate gets a
 * generator for the selected spec, runs it, and stamps a Report result with the spec's name and
 * that generator. Delete and rename both reload the list afterwards so it matches the book.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;

import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MemorizedReport extends ReportGenerator {

	// Report Selection Panel
	private JList reportList = new JList();
	/**
	 * Filled only by loadReports, in the order the book returns its memorized reports.
	 */
	private DefaultListModel<ReportSpec> lmReport = new DefaultListModel<ReportSpec>();
	private JButton removeButton;
	private JButton editButton;
	private JButton renameButton;

	/**
	 * Only stores the GUI and book; the panel and list contents are built later by getConfigPanel.
	 */
	public MemorizedReport(PelnoviaGUI mdGUI, AccountBook book) {
		this.setGUI(mdGUI);
		this.book = book;
	}

	public String getName() {
		return mdGUI.getStr("memorized_reports");
	}

	/**
	 * Clearing and refilling the model drops the current selection, which is why editReportName
	 * selects the renamed item again afterwards.
	 */
	private void loadReports() {
		lmReport.removeAllElements();
		for (ReportSpec info : book.getMemorizedItems().getMemorizedReports()) {
			lmReport.addElement(info);
		}
		reportList.setModel(lmReport);
	}

	protected synchronized JPanel getConfigPanel(boolean reset) {
		// The reload comes before the cache check, so even a cached panel shows the book's current
		// reports.
		loadReports();
		if (!reset && _configPanel != null) {
			return _configPanel;
		}
		setupConfigPanel(reset);

		// The confirmation is asked before the selection is checked, so with nothing selected the
		// user is asked and then nothing is deleted.
		removeButton = new JButton(new MDAction(mdGUI, "remove") {
			public void actionPerformed(ActionEvent evt) {
				if (!mdGUI.askQuestion(mdGUI.getStr("delete_mem_report_q"))) {
					return;
				}
				ReportSpec info = (ReportSpec) reportList.getSelectedValue();
				if (info == null) {
					return;
				}
				info.deleteItem();
				loadReports();
			}
		});

		editButton = new JButton(new MDAction(mdGUI, "edit") {
			public void actionPerformed(ActionEvent evt) {
				editReport();
			}
		});

		renameButton = new JButton(new MDAction(mdGUI, "rename...") {
			public void actionPerformed(ActionEvent evt) {
				editReportName();
			}
		});

		_configPanel.add(new JScrollPane(reportList), GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth().insets(10, 10, 10, 10)
		    .rowspan(4));
		_configPanel.add(editButton, GridC.getc(1, 0).fillx().insets(10, 0, 0, 10));
		_configPanel.add(renameButton, GridC.getc(1, 1).fillx().insets(10, 0, 0, 10));
		_configPanel.add(removeButton, GridC.getc(1, 2).fillx().insets(10, 0, 0, 10));
		_configPanel.add(Box.createVerticalStrut(10), GridC.getc(1, 3).wy(1.0f));

		return _configPanel;
	}

	/**
	 * The settings record is not read; the only step is the no-argument getConfigPanel call.
	 */
	public void setParameters(SyncRecord parameters) {
		getConfigPanel();
	}

	private GraphReportGenerator getSelectedReportGenerator(ReportSpec info) {
		if (info == null) {
			return null;
		}
		return GraphReportGenerator.getGenerator(info, mdGUI);
	}

	/**
	 * Returns null when nothing is selected or no generator is found for the spec. Only a Report
	 * result gets the memorized name as its title and keeps the generator; any other result is
	 * returned unchanged.
	 */
	public Object generate() {
		loadSettingsFromPreferences();
		ReportSpec info = (ReportSpec) reportList.getSelectedValue();

		if (info == null) {
			return null;
		}

		// get the report generator
		GraphReportGenerator repGen = getSelectedReportGenerator(info);
		if (repGen == null) {
			return null;
		}

		Object grObj = repGen.generate();
		if (grObj != null && grObj instanceof Report) {
			((Report) grObj).setTitle(info.getName());
			((Report) grObj).setGenerator(repGen);
		}
		return grObj;
	}

	public String getSelectedItemName() {
		ReportSpec reportInfo = (ReportSpec) reportList.getSelectedValue();
		if (reportInfo == null) {
			return null;
		}
		return reportInfo.getName();
	}

	/**
	 * A null selection yields a null generator, so the method returns without opening a window.
	 */
	public void editReport() {
		ReportSpec reportInfo = (ReportSpec) reportList.getSelectedValue();
		GraphReportGenerator repGen = getSelectedReportGenerator(reportInfo);
		if (repGen == null) {
			return;
		}
		BuildOneReportWindow win = new BuildOneReportWindow(mdGUI, null, repGen, null);
		win.setVisible(true);
	}

	/**
	 * The prompt shows the stripped form of the stored name and uses it as the default. A blank
	 * answer, a cancelled prompt or an unchanged name leaves the spec alone. Otherwise the spec is
	 * renamed, synced, and found again by equals after the reload, so it stays selected.
	 */
	public void editReportName() {
		ReportSpec reportInfo = (ReportSpec) reportList.getSelectedValue();
		if (reportInfo == null) {
			return;
		}

		String oldName = GraphReportUtil.getStrippedMemorizedName(mdGUI, reportInfo.getName());
		String newName = JOptionPane.showInputDialog(mdGUI.getStr("enter_rpt_name") + ":\n\n  " + oldName + "\n", oldName);

		if (StringUtils.isBlank(newName)) {
			return;
		}
		if (newName.equals(oldName)) {
			return;
		}

		reportInfo.setName(newName);
		reportInfo.syncItem();
		loadReports();
		for (Object updatedInfo : lmReport.toArray()) {
			if (updatedInfo.equals(reportInfo)) {
				reportList.setSelectedValue(updatedInfo, false);
				break;
			}
		}
	}
}
