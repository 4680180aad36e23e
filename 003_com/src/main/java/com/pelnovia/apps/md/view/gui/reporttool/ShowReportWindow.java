/*
 * Shows a finished report in a non-modal dialog with print, save, memorize, copy, landscape and
 * done controls. The report generator is looked up from the report spec. Its landscape flag sets
 * the checkbox, the viewer's orientation and which preference keys remember the window's size and
 * location. setReport titles the window and loads the report into the viewer, enabling copy and,
 * when the report has settings, memorize. Every button first saves the common report settings
 * through GraphReportUtil and then carries out its own action.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.ReportSpec;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.GridC;

import java.awt.AWTEvent;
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

/** the window for the report tool */
public class ShowReportWindow extends SecondaryDialog implements ActionListener {

    /**
     * Cast from GraphReportGenerator.getGenerator, so the generator for this spec must be a
     * ReportGenerator or construction fails with a ClassCastException.
     */
    private final ReportGenerator generator;
    private final ReportViewer viewer;
	
    private final JButton printButton, doneButton, saveButton, memorizeButton, copyButton;
    private final JCheckBox orientationBox;
	
	/**
	 * Not final because a successful memorize replaces it with the spec that memorize returns.
	 */
	private ReportSpec info;
	
	/** creates a new ShowReportWindow for the UI */
	public ShowReportWindow(final PelnoviaGUI mdGUI, final Frame parent, final ReportSpec info, final Report2 report) {
    	super(mdGUI, parent, mdGUI.getStr("report"), false);
    	
    	this.info = info;
    	generator = (ReportGenerator) GraphReportGenerator.getGenerator(info, mdGUI);
		
    	doneButton = new JButton(mdGUI.getStr("done"));
    	printButton = new JButton(mdGUI.getStr("report_print"));
    	saveButton = new JButton(mdGUI.getStr("report_save"));
    	
    	memorizeButton = new JButton(mdGUI.getStr("report_memorize"));
    	// Memorize and copy start disabled, and setReport enables them once a report is loaded.
    	memorizeButton.setEnabled(false);
    	
        copyButton = new JButton(mdGUI.getStr("edit_copy"));
    	copyButton.setEnabled(false);
    	
        // add the landscape button
        orientationBox = new JCheckBox(mdGUI.getStr("report_landscape"), generator.isLandscape());
    	
        JPanel p = new JPanel(new BorderLayout());
        viewer = new ReportViewer(mdGUI);
    	p.add(viewer,BorderLayout.CENTER);
    	int x = 0;
    	
        JPanel bp = new JPanel(new GridBagLayout());
        bp.add(printButton, GridC.getc(x++, 0));
        bp.add(saveButton, GridC.getc(x++, 0));
        bp.add(memorizeButton, GridC.getc(x++, 0));
        bp.add(copyButton, GridC.getc(x++, 0));
    	bp.add(orientationBox, GridC.getc(x++, 0));
    	// The strut takes all spare width (weight 1, horizontal fill), which pushes the Done
    	// button to the right edge.
    	bp.add(Box.createHorizontalStrut(10), GridC.getc(x++, 0).wx(1).fillx());
    	bp.add(doneButton, GridC.getc(x, 0));
    	bp.setBorder(new EmptyBorder(8, 10, 8, 10));
    	p.add(bp,BorderLayout.SOUTH);
    	
    	// setup the action listeners
        doneButton.addActionListener(this);
    	saveButton.addActionListener(this);
    	printButton.addActionListener(this);
    	memorizeButton.addActionListener(this);
    	copyButton.addActionListener(this);
    	// Keeps the viewer and the generator on the same orientation whenever the checkbox
    	// changes.
    	orientationBox.addItemListener(new ItemListener() {
        	public void itemStateChanged(ItemEvent evt) {
        		// toggle the landscape setting on the report, too
        		boolean isLandscape = (evt.getStateChange()==ItemEvent.SELECTED);
        		viewer.setLandscape(isLandscape);
        		generator.setLandscape(isLandscape);
        	}
        
        });
        
    	getContentPane().add(p);
    	
       	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
       	// receive component, key, window and action events
       	enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK);
    	pack();
    	
    	// The remembered size and location keys are chosen once here from the initial orientation;
    	// toggling landscape later does not switch them.
    	if (generator.isLandscape()) {
    		setRememberSizeLocationKeys("gui.txn_report_size", "gui.txn_report_location");
    	} else {
    		setRememberSizeLocationKeys("gui.report_size", "gui.report_location");
    	}
    	viewer.setLandscape(generator.isLandscape());
    	
		setReport(report);
	}

	/** sets the report to display */
	private void setReport(Report2 report) {
		boolean isMemorized = info.isMemorized();
        // A Report2 title cannot be null, so an unnamed spec keeps the title the report was made with.
        String title = info.getName() != null ? info.getName() : report.getTitle();
        report.setTitle(title);
        if (isMemorized) {
        	// A memorized spec named Budget gives a window title of "Budget (Memorized)", using
        	// the localized word.
        	setTitle(title + String.format(" (%s)", mdGUI.getStr("Memorized")));
        } else {
        	setTitle(title);
        }
        viewer.setReport(report);
        copyButton.setEnabled(true);
        // Without settings, memorize stays disabled and the orientation box keeps whatever enabled
        // state it already had.
        if (report.getSettings() != null) {
        	// only reports with settings can be memorized
        	memorizeButton.setEnabled(true);
        	orientationBox.setEnabled(true);
        }
	}
    
	/** called when a button or whatever is pressed */
	public void actionPerformed(ActionEvent evt) {
		// Each branch saves the common settings first, so the stored state matches what the user
		// sees before printing, saving, memorizing, copying or closing.
		Object src = evt.getSource();
        if (src == doneButton) {
			// save the settings and start to go away
			GraphReportUtil.saveCommonReportSettings(viewer, generator, true);
            goAwayNow();
        } else if (src == printButton) {
            GraphReportUtil.saveCommonReportSettings(viewer, generator, true);
			GraphReportUtil.printReport(mdGUI, viewer);
        } else if (src == saveButton) {
        	GraphReportUtil.saveCommonReportSettings(viewer, generator, true);
        	GraphReportUtil.saveReport(mdGUI, viewer, saveButton);
        } else if (src == memorizeButton) {
        	GraphReportUtil.saveCommonReportSettings(viewer, generator, true);
        	// build a new ReportSpec from the current report settings
        	ReportSpec memorisedReportSpec = new ReportSpec(info.getBook());
        	memorisedReportSpec.setReportGenerator(info.getReportGenerator());
        	memorisedReportSpec.setReportParameters(viewer.getReport().getSettings());
    		// do the memorize, changing our info if successful
    	    ReportSpec newInfo = GraphReportUtil.memorize(mdGUI, viewer, memorisedReportSpec);
    		if (newInfo != null) {
    			info = newInfo;
    		}
		} else if (src == copyButton) {
			GraphReportUtil.saveCommonReportSettings(viewer, generator, true);
			GraphReportUtil.copyReport(mdGUI, viewer);
		}
	}

	
	/**
	 * Puts keyboard focus on the Done button.
	 */
	public void isNowVisible() {
		// set the focus on the done button
		doneButton.requestFocus();
	}
	
}
