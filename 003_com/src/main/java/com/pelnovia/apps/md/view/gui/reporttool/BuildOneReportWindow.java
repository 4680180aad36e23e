package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.graphtool.GraphSet;
import com.pelnovia.apps.md.view.gui.graphtool.ShowGraphWindow;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Window for configuring a single report.
 */
public class BuildOneReportWindow extends SecondaryDialog
	implements OKButtonListener
{
		
	private final OKButtonListener _resultListener;
	private GraphReportGenerator generator;
			
	/**
	 * Constructor
	 * @param mdGUI PelnoVia base GUI
	 * @param parent parent frame
	 * @param theGenerator selected report
	 * @param listener a listener to inform of button presses
	 */
	public BuildOneReportWindow(PelnoviaGUI mdGUI, Frame parent, GraphReportGenerator theGenerator, OKButtonListener listener)
	{
		super(mdGUI, parent, theGenerator.getName(), false);

		generator = theGenerator;
		_resultListener = listener;

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(8, 10, 8, 10));

		JPanel settingsPanel = new JPanel(new BorderLayout());
		// The generator's existing config panel is embedded here, so resetting its parameters
		// updates these same components in place.
		settingsPanel.add(generator.getConfigPanel(), BorderLayout.CENTER);
		settingsPanel.setBorder(new EmptyBorder(0, 0, 8, 0));
		mainPanel.add(settingsPanel, BorderLayout.CENTER);

		OKButtonPanel buttonPanel = new OKButtonPanel(mdGUI, this, 3);
		JButton resetButton = new JButton(mdGUI.getStr("reset"));

		// if the generator is a ReportGenerator, make the landscape option available
		if(generator instanceof ReportGenerator) {
			final ReportGenerator reportGenerator = (ReportGenerator) generator;
			boolean landscape = reportGenerator.isLandscape();
			final JCheckBox layout = new JCheckBox(mdGUI.getStr("report_landscape"), landscape);
			layout.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// e.getStateChange() is either DESELECTED or SELECTED
					boolean isLandscape = e.getStateChange() == 1;
					reportGenerator.setLandscape(isLandscape);
				}
			});
			resetButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doReset(generator, settingsPanel, layout);
				}
			});
			buttonPanel.setExtraButtons(new JComponent[] { resetButton, layout });
		} else {
			resetButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doReset(generator, settingsPanel, null);
				}
			});
			buttonPanel.setExtraButtons(new JButton[] { resetButton });
		}
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(mainPanel);

		setRememberSizeLocationKeys(
			"gui.one_graph_rep_size",
			"gui.one_graph_rep_location",
			new Dimension(600, 496));
	}

	private void doReset(GraphReportGenerator generator, JPanel settingsPanel,
			JCheckBox layout) {

		// Passing null to setParameters is how a reset is requested. The landscape box is then
		// re-synced because the reset may change that setting.
		generator.setParameters(null);

		// lay out the components again
		settingsPanel.validate();
		if(layout != null) {
			layout.setSelected(((ReportGenerator) generator).isLandscape());
		}
	}

	/**
	 * Gets the name of this window
	 * @return name
	 */
	public String getWindowName()
	{
		return generator.getName();
	}
	
	/**
	 * Kicks peg out from under generator when we are leaving (if generator was on top level)
	 */
	public void goneAway()
	{
		// When a listener is present, this window is part of a larger set and the generator is
		// left for the owner to dispose of.
		if(_resultListener == null)
			generator.goneAway();
	}

	/**
	 * Handle OK, CANCEL button events
	 * @param answerCode button pressed
	 */
	public void buttonPressed(int answerCode)
	{
		// if they clicked on the OK button...
		if(answerCode == 0) {
			// If part of a drill-down set, report via the listener
			// Otherwise, generate a stand-alone report
			if (_resultListener != null) {
				_resultListener.buttonPressed(0);
				goAway();
			} else {
				buildReport();
			}
		} else if(answerCode == 2) {
			if (_resultListener != null) {
				_resultListener.buttonPressed(2);
			}
			goAway();
		}
	}
	
	private void buildReport()
	{
		Object grObj = generator.generate(); // Ask the generator to make us a report view component
		// A null result means generate() has already told the user there is nothing to report, so
		// there is nothing more to show.
		if(grObj == null) return;
		if(grObj instanceof GraphSet) {
			GraphSet graphData = (GraphSet)grObj;
			ShowGraphWindow graphWin = new ShowGraphWindow(mdGUI, AwtUtil.getFrame(this), generator.getInfo());
			graphWin.setGraph(graphData);
			graphWin.setVisible(true);
		} else if (grObj instanceof Report) {
			Report reportData = (Report)grObj;
			ReportGenerator reportGenerator = (ReportGenerator)generator;
			ShowReportWindow reportWin = new ShowReportWindow(mdGUI, AwtUtil.getFrame(this), generator.getInfo(),
				reportData);
			reportWin.setVisible(true);
		}
	}

}
