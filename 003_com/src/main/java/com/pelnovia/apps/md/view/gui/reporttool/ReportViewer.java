package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

/**
 * Displays a report.
 */
public class ReportViewer extends TableReportViewer {
	
	/**
	 * Constructor.
	 * 
	 * @param mdGUI The GUI
	 */
	public ReportViewer(PelnoviaGUI mdGUI) {
		super(mdGUI);
	}
	
	/**
	 * Sets the report; the column widths and order are ignored.
	 * 
	 * @deprecated use {@link #setReport(Report)}
	 */
	@Deprecated
	public void setReport(Report report, int[] colWidths, int[] colOrder) {
		setReport(report);
	}
}
