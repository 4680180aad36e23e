/*
 * Shows a generated Report in a dialog with buttons to print, save, memorize, copy and switch to
 * landscape. A ReportGenerator is obtained for the ReportSpec and supplies the orientation, column
 * widths and column order that are passed to the ReportViewer. Before each button hands its work
 * to GraphReportUtil, the viewer's and generator's current settings are saved. Copy starts
 * disabled and is enabled once setReport runs; memorize is enabled only when the report carries
 * settings.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.ReportSpec;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ShowReportWindow extends SecondaryDialog implements ActionListener {
	private final ReportGenerator generator;
	private final JButton doneButton;
	private final JButton printButton;
	private final JButton saveButton;
	private final JButton memorizeButton;
	private final JButton copyButton;
	private final JCheckBox orientationBox;
	private final ReportViewer viewer;
	private ReportSpec info;

	public ShowReportWindow(PelnoviaGUI mdGUI, Frame parent, ReportSpec info, Report report) {
		super(mdGUI, parent, mdGUI.getStr("report"), false);

		this.info = info;
		// The cast throws ClassCastException if the factory returns a generator of another type.
		this.generator = (ReportGenerator) GraphReportGenerator.getGenerator(info, mdGUI);
		this.doneButton = new JButton(mdGUI.getStr("done"));
		this.printButton = new JButton(mdGUI.getStr("report_print"));
		this.saveButton = new JButton(mdGUI.getStr("report_save"));
		this.memorizeButton = new JButton(mdGUI.getStr("report_memorize"));
		this.memorizeButton.setEnabled(false);
		this.copyButton = new JButton(mdGUI.getStr("edit_copy"));
		this.copyButton.setEnabled(false);
		this.orientationBox = new JCheckBox(mdGUI.getStr("report_landscape"), generator.isLandscape());

		// Create the main panel
		JPanel p = new JPanel(new BorderLayout());

		// Add the report viewer pane as the main window
		viewer = new ReportViewer(mdGUI);
		p.add(viewer, BorderLayout.CENTER);

		// Add the button(s) panel
		int x = 0;
		JPanel bp = new JPanel(new GridBagLayout());
		bp.add(printButton, GridC.getc(x++, 0));
		bp.add(saveButton, GridC.getc(x++, 0));
		bp.add(memorizeButton, GridC.getc(x++, 0));
		bp.add(copyButton, GridC.getc(x++, 0));
		bp.add(orientationBox, GridC.getc(x++, 0));
		bp.add(Box.createHorizontalStrut(10), GridC.getc(x++, 0).wx(1).fillx());
		bp.add(doneButton, GridC.getc(x, 0));
		bp.setBorder(new EmptyBorder(8, 10, 8, 10));
		p.add(bp, BorderLayout.SOUTH);

		// Add listeners to the buttons
		doneButton.addActionListener(this);
		saveButton.addActionListener(this);
		printButton.addActionListener(this);
		memorizeButton.addActionListener(this);
		copyButton.addActionListener(this);
		// The toggle updates both the viewer and the generator, so the next
		// saveCommonReportSettings call carries the new orientation.
		orientationBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				boolean isLandscape = (evt.getStateChange() == ItemEvent.SELECTED);
				viewer.setLandscape(isLandscape);
				generator.setLandscape(isLandscape);
			}
		});

		// Make this panel the main panel for this dialog
		getContentPane().add(p);
		// Closing from the title bar does not dispose the dialog by default.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		enableEvents(201L);

		// Make us the size and location we want
		pack();
		// The size and location keys are chosen once, from the orientation at construction;
		// toggling the checkbox later does not switch them.
		if (generator.isLandscape()) {
			setRememberSizeLocationKeys("gui.txn_report_size", "gui.txn_report_location");
		} else {
			setRememberSizeLocationKeys("gui.report_size", "gui.report_location");
		}

		// Set the report this screen is viewing
		viewer.setLandscape(generator.isLandscape());
		setReport(report, generator.getColumnWidths(), generator.getColumnOrder());
	}

	public void isNowVisible() {
		// when the screen is visible, set the focus onto the done button.
		doneButton.requestFocus();
	}

	private void setReport(Report report, int[] columnWidths, int[] columnOrder) {
		boolean isMemorized = info.isMemorized();
		String title = info.getName();
		// The spec's name overwrites the report's own title. A memorized spec named "Spending"
		// gets the window title "Spending (" plus the localized "Memorized" text and ")".
		report.setTitle(title);
		if (isMemorized) {
			setTitle(title + String.format(" (%s)", mdGUI.getStr("Memorized")));
		} else {
			setTitle(title);
		}
		viewer.setReport(report, columnWidths, columnOrder);
		copyButton.setEnabled(true);

		// if we were created with real report parameters, then enable the memorize button
		if (report.getSettings() != null) {
			memorizeButton.setEnabled(true);
			orientationBox.setEnabled(true);
		}
	}

	/* ActionListener method */
	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		if (src == doneButton) {
			// Done saves the settings before closing, so leaving the dialog this way keeps any
			// layout or orientation change.
			GraphReportUtil.saveCommonReportSettings(viewer, generator, true);
			goAwayNow();
		} else if (src == printButton) {
			GraphReportUtil.saveCommonReportSettings(viewer, generator, true);
			GraphReportUtil.printReport(mdGUI, viewer);
		} else if (src == saveButton) {
			GraphReportUtil.saveCommonReportSettings(viewer, generator, true);
			GraphReportUtil.saveReport(mdGUI, viewer);
		} else if (src == memorizeButton) {
			GraphReportUtil.saveCommonReportSettings(viewer, generator, true);
			// this may replace our ReportSpec
            ReportSpec memorisedReportSpec = new ReportSpec(info.getBook());
			memorisedReportSpec.setReportGenerator(info.getReportGenerator());
            memorisedReportSpec.setReportParameters(viewer.getReport().getSettings());
            ReportSpec newInfo = GraphReportUtil.memorize(mdGUI, viewer, memorisedReportSpec);
            if (newInfo != null)
				info = newInfo;
		} else if (src == copyButton) {
			GraphReportUtil.saveCommonReportSettings(viewer, generator, true);
			GraphReportUtil.copyReport(mdGUI, viewer);
		}
	}

}
